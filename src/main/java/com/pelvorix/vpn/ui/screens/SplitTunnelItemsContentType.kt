/*
 * Maps a list index to the content type computed for that index's item.
 */
package com.pelvorix.vpn.ui.screens

class SplitTunnelItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
