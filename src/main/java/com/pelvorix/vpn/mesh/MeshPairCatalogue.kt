/*
 * Decides whether a server config is a usable mesh route and finds related servers. `pair` is the
 * gate: it returns a MeshPair only when every enabled protocol declares the same distinct entry,
 * exit and optional relay, none of them revoked. `entryForServer` and `candidates` run `pair` over
 * the whole list, so any server it rejects is invisible to both.
 */
package com.pelvorix.vpn.mesh

import com.pelvorix.vpn.connection.DevelopmentServers
import com.pelvorix.vpn.data.model.ServerConfig

object MeshPairCatalogue {
    fun pair(server: ServerConfig): MeshPair? {
        // Servers with any direct node id or non-blank config text are never treated as mesh
        // pairs.
        if (server.protocols.any { it.directNodeId != null } || server.configText.isNotBlank()) return null
        val declared = server.protocols.firstOrNull { it.meshEntryId != null || it.meshExitId != null || it.meshRelayId != null } ?: return null
        val entry = declared.meshEntryId?.takeIf { it.isNotBlank() } ?: return null
        // The exit must be non-blank and differ from the entry; otherwise there is no pair.
        val exit = declared.meshExitId?.takeIf { it.isNotBlank() && it != entry } ?: return null
        val relay = declared.meshRelayId
        if ((listOf(entry, relay, exit).any { it in DevelopmentServers.revokedNodes })) return null
        if (relay != null && (relay.isBlank() || relay == entry || relay == exit)) return null
        // Disabled protocols are ignored. If two enabled protocols declare different exits, the
        // declaration is ambiguous and the result is null.
        if (server.protocols.any { it.enabled && (it.meshEntryId != entry || it.meshExitId != exit || it.meshRelayId != relay) }) return null
        return MeshPair(entry, exit, declared.meshEntryName ?: entry, declared.meshExitName ?: exit, relay, declared.meshRelayName ?: relay)
    }

    /**
     * Also true when the protocol list is empty, since `all` holds vacuously.
     */
    fun isDirect(server: ServerConfig) = server.protocols.all {
        it.meshEntryId == null && it.meshExitId == null && it.meshRelayId == null
    }

    fun entryForServer(
        servers: List<ServerConfig>,
        serverId: String?,
        groups: Map<String, String> = emptyMap(),
    ): String? {
        val selected = servers.find { it.id == serverId } ?: return null
        pair(selected)?.let { return it.entry }
        // The selected server is not a pair itself. It borrows an entry from pair servers on the
        // same host, or on a host whose group id matches the selected host's group id or the
        // candidate's entry.
        val entries = servers.mapNotNull { candidate -> pair(candidate)?.let { candidate to it } }
            .filter { (candidate, controlled) ->
                candidate.host == selected.host || groups[selected.host]?.let { id ->
                    id == controlled.entry || id == groups[candidate.host]
                } == true
            }.map { it.second.entry }.distinct()
        // Zero matches or more than one distinct entry both give null, so an ambiguous host gets
        // no entry.
        return entries.singleOrNull()
    }

    fun candidates(servers: List<ServerConfig>, selectedId: String): List<ServerConfig> {
        val selected = servers.find { it.id == selectedId } ?: return emptyList()
        val pair = pair(selected) ?: return emptyList()
        return servers.filter { server ->
            val candidate = pair(server) ?: return@filter false
            // The selected server matches itself, so a valid selection always appears in its own
            // result.
            candidate.entry == pair.entry && candidate.exit == pair.exit && candidate.relay == pair.relay
        }
    }
}
