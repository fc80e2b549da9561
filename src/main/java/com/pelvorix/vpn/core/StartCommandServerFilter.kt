package com.pelvorix.vpn.core

import com.pelvorix.vpn.data.model.ServerConfig
import com.pelvorix.vpn.mesh.DirectCatalogue
import com.pelvorix.vpn.mesh.MeshPairCatalogue

/**
 * A direct command keeps the direct nodes, a pair command the pairs of the hidden or plain mesh
 * mode; any other command keeps every server.
 */
internal object StartCommandServerFilter {
    fun matchesMode(action: String?, hidden: Boolean, server: ServerConfig): Boolean = when (action) {
        MelissaVpnService.ACTION_CONNECT_DIRECT -> DirectCatalogue.node(server) != null
        MelissaVpnService.ACTION_CONNECT_PAIR -> MeshPairCatalogue.pair(server)?.let { (it.relay != null) == hidden } == true
        else -> true
    }
}
