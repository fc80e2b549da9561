/*
 * Finds a remembered alias for the selected candidate: the candidate stored for this network whose
 * direct node matches the selected one and which passes allowsProfile and the availability check.
 */
package com.pelvorix.vpn.connection

import com.pelvorix.vpn.mesh.DirectCatalogue

fun rememberedDirectAlias(
    candidates: List<ConnectionCandidate>,
    selectedId: String,
    network: String,
    lastForNetwork: (String) -> String?,
    available: (ConnectionCandidate) -> Boolean,
): ConnectionCandidate? {
    // Returns null as soon as the selection, its direct node or a remembered key is missing.
    val selected = candidates.firstOrNull { it.server.id == selectedId } ?: return null
    val selectedNode = DirectCatalogue.node(selected.server)?.id
        ?: return null
    val rememberedKey = lastForNetwork(network) ?: return null
    return candidates.firstOrNull { candidate ->
        candidate.key == rememberedKey &&
            DevelopmentServers.allowsProfile(candidate.server) &&
            DirectCatalogue.node(candidate.server)?.id == selectedNode &&
            available(candidate)
    }
}
