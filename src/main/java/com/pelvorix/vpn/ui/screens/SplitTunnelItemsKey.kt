/*
 * Maps a list index to the key computed from that index's item.
 */
package com.pelvorix.vpn.ui.screens

class SplitTunnelItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
