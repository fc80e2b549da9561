package com.pelvorix.vpn.connection

import com.pelvorix.vpn.data.model.ProtocolConfig
import com.pelvorix.vpn.mesh.IsolatedNodes

internal object ReserveCandidates {
    /** City group of the candidate's entry node, if known. */
    fun city(candidate: ConnectionCandidate): String? = ReserveDiversity.city(candidate)

    fun diversityPreference(candidate: ConnectionCandidate, occupied: List<ConnectionCandidate>): Int {
        // A provider not yet occupied adds 4 (only when the provider is known), a new transport
        // type adds 2 and a new host adds 1.
        val providerSpread = ReserveDiversity.provider(candidate)?.let { provider ->
            if (occupied.any { ReserveDiversity.provider(it) == provider }) 0 else 4
        } ?: 0
        return providerSpread +
            (if (occupied.any { it.transport.type == candidate.transport.type }) 0 else 2) +
            if (occupied.any { it.server.host == candidate.server.host }) 0 else 1
    }

    fun identity(candidate: ConnectionCandidate): String {
        // Non-AWG candidates are told apart by host, transport type and port.
        if (!candidate.isAwg) return "${candidate.server.host}/${candidate.transport.type}/${candidate.transport.port}"
        val transport = candidate.transport.takeIf { it.meshEntryId != null || it.directNodeId != null }
            ?: candidate.server.protocols.firstOrNull { it.meshEntryId != null || it.directNodeId != null }
        // AWG candidates are keyed by entry node, so servers behind the same mesh entry or direct
        // node collapse to one identity. Without either, the isolated-node group listing the host
        // is used, then the host itself.
        val entry = transport?.meshEntryId ?: transport?.directNodeId
            ?: IsolatedNodes.hosts.entries.firstOrNull { candidate.server.host in it.value }?.key
            ?: candidate.server.host
        return "awg/$entry"
    }

    private val ProtocolConfig.hasMeshHop: Boolean
        get() = meshEntryId != null || meshExitId != null || meshRelayId != null

    private data class RouteMode(val hops: Int, val exit: String? = null)

    private fun mode(candidate: ConnectionCandidate): RouteMode? {
        /**
         * A server with no enabled protocols is judged by its selected transport alone.
         */
        val transports = candidate.server.protocols.filter { it.enabled }.ifEmpty { listOf(candidate.transport) }
        val selectedMesh = candidate.transport.takeIf { it.hasMeshHop || it.directNodeId != null }
            ?: transports.firstOrNull { it.hasMeshHop || it.directNodeId != null }
        if (selectedMesh?.hasMeshHop == true) {
            val entry = selectedMesh.meshEntryId?.takeIf { it.isNotBlank() } ?: return null
            val exit = selectedMesh.meshExitId?.takeIf { it.isNotBlank() && it != entry } ?: return null
            val relay = selectedMesh.meshRelayId
            if (relay != null && (relay.isBlank() || relay == entry || relay == exit)) return null
            // Any revoked entry, relay or exit node disqualifies the route.
            if (listOfNotNull(entry, relay, exit).any { it in DevelopmentServers.revokedNodes }) return null
            // Mesh routes must not also carry a direct node, and every enabled transport
            // must describe the same entry, exit and relay.
            if (selectedMesh.directNodeId != null) return null
            val nonMeshMember = transports.any {
                it.directNodeId != null || it.meshEntryId != entry || it.meshExitId != exit || it.meshRelayId != relay
            }
            if (nonMeshMember) return null
            // Entry and exit give 2 hops, and a relay distinct from both makes 3.
            return RouteMode(if (relay == null) 2 else 3, exit)
        }
        // Servers that mix mesh and non-mesh transports have no route mode.
        if (candidate.transport.hasMeshHop || transports.any { it.hasMeshHop }) return null
        /**
         * The selected transport's direct node is included even if that transport is disabled. Two
         * different nodes make the route ambiguous.
         */
        val directNodes = transports.mapNotNull { it.directNodeId }.plus(candidate.transport.directNodeId?.let(::listOf).orEmpty()).distinct()
        if (directNodes.size > 1) return null
        // The direct node must be valid and not revoked, and if one is present every
        // transport must name it.
        if (directNodes.any { it.isBlank() || it in DevelopmentServers.revokedNodes }) return null
        if (directNodes.isNotEmpty() && transports.any { it.directNodeId == null }) return null
        /**
         * Without mesh hops the route is one hop, whether or not a direct node is named.
         */
        return RouteMode(1)
    }

    private fun eligible(
        primary: ConnectionCandidate,
        available: List<ConnectionCandidate>,
    ): List<ConnectionCandidate> {
        // A primary without a valid route mode gets no reserves.
        val required = mode(primary) ?: return emptyList()
        return available.filter { candidate ->
            val candidateMode = mode(candidate) ?: return@filter false
            // Same hop count; multi-hop routes must also share the exit node.
            candidateMode.hops == required.hops && (required.hops == 1 || candidateMode.exit == required.exit)
        }.distinctBy { it.key }
    }

    private fun score(candidate: ConnectionCandidate, chosen: List<ConnectionCandidate>): Int {
        // A new city adds 8, which is more than the 4 + 2 + 1 = 7 diversity maximum, so any
        // candidate in a new city outranks every candidate in an already chosen city.
        val citySpread = city(candidate)?.let { cityName -> if (chosen.none { city(it) == cityName }) 8 else 0 } ?: 0
        return citySpread + diversityPreference(candidate, chosen)
    }

    /** Greedily picks eligible reserves after the primary, preferring new cities and more diverse candidates, up to 32 in total. */
    fun choose(primary: ConnectionCandidate, available: List<ConnectionCandidate>): List<ConnectionCandidate> {
        val pool = eligible(primary, available)
        val selected = mutableListOf(primary)
        // The primary is dropped by key even when it is not itself eligible.
        val remaining = pool.filter { it.key != primary.key }.toMutableList()
        // The primary counts toward the 32, which leaves at most 31 reserves.
        while (remaining.isNotEmpty() && selected.size < 32) {
            // Scores are recomputed against the growing selection. maxBy keeps the first of equal
            // scores, so input order breaks ties.
            val next = remaining.maxBy { candidate -> score(candidate, selected) }
            selected += next
            remaining -= next
        }
        // The result always starts with the primary, even when nothing else is eligible.
        return selected
    }

    /** The chosen candidates followed by every other eligible candidate. */
    fun all(primary: ConnectionCandidate, available: List<ConnectionCandidate>): List<ConnectionCandidate> {
        val disjoint = choose(primary, available)
        val seen = disjoint.map { it.key }.toSet()
        return disjoint + eligible(primary, available).filter { it.key !in seen }
    }
}
