/*
 * Zero-argument function that loads the split-tunnel policy from the store again on each call.
 */
package com.pelvorix.vpn.ui.screens

import com.pelvorix.vpn.routing.SplitTunnelPolicy
import com.pelvorix.vpn.routing.SplitTunnelStore

internal class SplitTunnelStoreLoad(
    private val store: SplitTunnelStore,
) : () -> SplitTunnelPolicy {
    override fun invoke(): SplitTunnelPolicy {
        return store.load()
    }
}
