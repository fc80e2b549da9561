/*
 * Resolves servers to direct mesh nodes and picks among them. select and candidates keep only
 * servers that node resolves.
 */
package com.pelvorix.vpn.mesh

import com.pelvorix.vpn.connection.DevelopmentServers
import com.pelvorix.vpn.data.model.ServerConfig

object DirectCatalogue {
    fun node(server: ServerConfig): DirectNode? {
        // Servers that carry their own config text, have no protocols or are not direct are
        // excluded.
        if (server.configText.isNotBlank() || server.protocols.isEmpty() || !MeshPairCatalogue.isDirect(server)) return null
        val nodeId = server.protocols.first().directNodeId ?: return null
        // The host must be listed for that node id, and revoked ids are rejected.
        if (nodeId in DevelopmentServers.revokedNodes || server.host !in IsolatedNodes.hosts[nodeId].orEmpty()) return null
        // Every protocol of the server must point at the same direct node
        if (!server.protocols.all { it.directNodeId == nodeId }) return null
        return DirectNode(nodeId, server.protocols.first().directNodeName ?: nodeId)
    }

    fun select(servers: List<ServerConfig>, nodeId: String?): ServerConfig? {
        val available = servers.filter { node(it) != null }
        // If no server matches nodeId, or nodeId is null, this falls back to the first usable
        // server, or null.
        return available.firstOrNull { node(it)?.id == nodeId } ?: available.firstOrNull()
    }

    fun candidates(servers: List<ServerConfig>, selectedId: String): List<ServerConfig> {
        val selected = servers.firstOrNull { it.id == selectedId } ?: return emptyList()
        // An unknown or non-direct selection yields no candidates.
        if (node(selected) == null) return emptyList()
        return servers.filter { node(it) != null }
    }
}
