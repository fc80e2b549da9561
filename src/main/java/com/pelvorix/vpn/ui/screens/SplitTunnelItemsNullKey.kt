/*
 * Key function that returns null for any item it is given.
 */
package com.pelvorix.vpn.ui.screens

object SplitTunnelItemsNullKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
