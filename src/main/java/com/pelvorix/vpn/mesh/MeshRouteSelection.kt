/*
 * Picks a mesh server in stages: by hidden mode, then entry, then exit, then relay.
 */
package com.pelvorix.vpn.mesh

import com.pelvorix.vpn.connection.DevelopmentServers
import com.pelvorix.vpn.data.model.ServerConfig

object MeshRouteSelection {
    fun select(
        servers: List<ServerConfig>,
        hidden: Boolean,
        entry: String?,
        exit: String?,
        relay: String?,
    ): ServerConfig? {
        val candidates = servers.filter(DevelopmentServers::allowsProfile).mapNotNull { server ->
            MeshPairCatalogue.pair(server)?.let { server to it }
        }.filter { (_, mesh) -> (mesh.relay != null) == hidden }
        // A requested entry that no candidate has is replaced by the first candidate's entry, so a
        // stale id still yields a server.
        val activeEntry = entry.takeIf { id -> candidates.any { it.second.entry == id } }
            ?: candidates.firstOrNull()?.second?.entry
        val withEntry = candidates.filter { it.second.entry == activeEntry }
        val activeExit = exit.takeIf { id -> withEntry.any { it.second.exit == id } }
            ?: withEntry.firstOrNull()?.second?.exit
        val withExit = withEntry.filter { it.second.exit == activeExit }
        // The relay is matched only in hidden mode. With no match, the first server with the
        // chosen exit is used.
        val selected = withExit.firstOrNull { !hidden || it.second.relay == relay } ?: withExit.firstOrNull()
        return selected?.first
    }
}
