/*
 * Builds ordered lists of connection candidates for manual server selection, with the chosen route
 * first and other routes as fallbacks. Routes are matched through the direct and mesh-pair
 * catalogues, in both sameRoute and routeKey. forProtocol yields one protocol's candidates for the
 * selected route, plus copies rebound to other isolated hosts of the route's entry node.
 * withFallbacks interleaves these across a rotated protocol list, then appends other routes ranked
 * by responsiveness and fallback rank. serverCycle instead walks every other route before the
 * current one, and forServerChange only reassigns route tiers.
 */
package com.pelvorix.vpn.connection

import com.google.gson.JsonParser
import com.pelvorix.vpn.data.model.ProtocolType
import com.pelvorix.vpn.data.model.ServerConfig
import com.pelvorix.vpn.mesh.DirectCatalogue
import com.pelvorix.vpn.mesh.IsolatedNodes
import com.pelvorix.vpn.mesh.MeshPairCatalogue

object ManualConnectionSelection {
    /**
     * This order is the fallback rotation order and the per-route sort order, and forProtocol
     * rejects any protocol outside it.
     */
    val protocols = listOf(
        ProtocolType.AMNEZIAWG_3_1,
        ProtocolType.VLESS_XHTTP,
        ProtocolType.HYSTERIA2,
        ProtocolType.ANYTLS,
        ProtocolType.MIERU
    )

    fun label(type: ProtocolType): String = when (type) {
        ProtocolType.AMNEZIAWG_3_1 -> "AmneziaWG 3.1"
        ProtocolType.VLESS_XHTTP -> "VLESS XHTTP"
        ProtocolType.HYSTERIA2 -> "Hysteria 2"
        ProtocolType.ANYTLS -> "AnyTLS"
        ProtocolType.MIERU -> "Mieru"
        else -> type.name
    }

    /**
     * Which catalogue decides depends on a alone, so a server found in neither catalogue is
     * compared by id even when b is a direct node.
     */
    fun sameRoute(a: ServerConfig, b: ServerConfig): Boolean {
        val direct = DirectCatalogue.node(a)
        if (direct != null) return DirectCatalogue.node(b)?.id == direct.id
        val pair = MeshPairCatalogue.pair(a)
        if (pair != null) {
            val other = MeshPairCatalogue.pair(b) ?: return false
            return pair.entry == other.entry && pair.relay == other.relay && pair.exit == other.exit
        }
        return a.id == b.id
    }

    fun forProtocol(
        servers: List<ServerConfig>,
        selected: ServerConfig,
        protocol: ProtocolType
    ): List<ConnectionCandidate> {
        // A protocol outside the list yields no candidates at all.
        if (protocol !in protocols) return emptyList()
        val registered = servers.filter { sameRoute(selected, it) && DevelopmentServers.allowsProfile(it) }
        val direct = ConnectionCandidate.from(registered).filter { it.transport.type == protocol }
        val directedAddresses = direct.flatMap { candidate ->
            val stablePort = when (protocol) {
                ProtocolType.AMNEZIAWG_3_1 -> 51926
                ProtocolType.HYSTERIA2 -> 19445
                ProtocolType.ANYTLS -> 19443
                ProtocolType.MIERU -> 19444
                else -> return@flatMap emptyList()
            }
            // Only candidates on the protocol's fixed port with blank configText are rebound; all
            // others stay in direct unchanged.
            if (candidate.transport.port != stablePort || candidate.server.configText.isNotBlank()) return@flatMap emptyList()
            // If neither catalogue knows the server, the lookup finds no hosts, so the candidate
            // is dropped on the host check below.
            val entryId = DirectCatalogue.node(candidate.server)?.id ?: MeshPairCatalogue.pair(candidate.server)?.entry
            val allowed = IsolatedNodes.hosts[entryId].orEmpty()
            // Rebind the candidate's transport to the node's other isolated hosts on the same port.
            if (candidate.server.host !in allowed) return@flatMap emptyList()
            // Rebinding targets only registered servers on allowed hosts that no direct candidate
            // already uses.
            val trusted = registered.filter { it.host in allowed && direct.none { pinned -> pinned.server.host == it.host } }
            trusted.map { discovered ->
                val rebound = if (protocol == ProtocolType.AMNEZIAWG_3_1) {
                    val root = JsonParser.parseString(candidate.transport.configJson).asJsonObject
                    val text = root.get("configText")?.asString ?: return@map null
                    // Multiline mode anchors to each line, and the escaped host makes its dots
                    // literal.
                    val endpoint = Regex("(?m)^Endpoint = ${Regex.escape(candidate.server.host)}:$stablePort$")
                    // Zero or several matching Endpoint lines make the rewrite ambiguous, so the
                    // candidate becomes null and filterNotNull drops it.
                    if (endpoint.findAll(text).count() != 1) return@map null
                    root.addProperty("configText", endpoint.replace(text, "Endpoint = ${discovered.host}:$stablePort"))
                    candidate.transport.copy(configJson = root.toString())
                } else candidate.transport
                ConnectionCandidate(
                    discovered.copy(protocols = listOf(rebound), configText = ""),
                    rebound
                )
            }.filterNotNull()
        }
        // distinctBy keeps the first occurrence, so a direct candidate wins over a rebound one
        // with the same key.
        return (direct + directedAddresses).distinctBy { it.key }
    }

    /** Servers on other routes, rotated to start after the last server on the current route. */
    fun otherServers(servers: List<ServerConfig>, current: ServerConfig?): List<ServerConfig> {
        if (current == null) return servers
        val last = servers.indexOfLast { sameRoute(current, it) }
        // With servers [A,B,C,D] and A and C on the current route, last is 2, the rotation gives
        // [D,A,B,C] and filtering leaves [D,B]; with no match, last is -1 and the order is
        // unchanged.
        return (servers.drop(last + 1) + servers.take(last + 1)).filterNot { sameRoute(current, it) }
    }

    fun withFallbacks(
        servers: List<ServerConfig>,
        selected: ServerConfig,
        protocol: ProtocolType,
        fallbackRanks: Map<String, Int> = emptyMap(),
        responsive: Set<String> = emptySet()
    ): List<ConnectionCandidate> {
        // An unknown protocol has index -1, so rotation starts at 0; HYSTERIA2 gives HYSTERIA2,
        // ANYTLS, MIERU, AMNEZIAWG_3_1, VLESS_XHTTP.
        val start = protocols.indexOf(protocol).coerceAtLeast(0)
        val rotated = protocols.drop(start) + protocols.take(start)
        // First the selected route, interleaving its rotated protocols; then the other servers.
        val perProtocol = rotated.map { fallbackProtocol ->
            forProtocol(servers, selected, fallbackProtocol)
                .sortedBy { if (it.server.host == selected.host) 0 else 1 }
        }
        // With per-protocol list sizes 2, 0 and 1, the result is a0, c0, a1: each protocol's best
        // candidate comes before any protocol's second one.
        val sameServer = buildList {
            val depth = perProtocol.maxOfOrNull { it.size } ?: 0
            for (tier in 0 until depth) {
                perProtocol.forEach { candidates -> candidates.getOrNull(tier)?.let { add(it) } }
            }
        }
        // Direct servers are grouped by node id, all other servers by their own id; groups tied on
        // responsiveness are ordered by their members' lowest fallback rank, where a missing rank
        // counts as 0.
        val otherRoutes = otherServers(servers, selected)
            .groupBy { DirectCatalogue.node(it)?.id ?: it.id }
            .values
            .sortedWith(compareBy<List<ServerConfig>>(
                // Groups without any responsive server go last, unless nothing is known to be responsive.
                { if (responsive.isNotEmpty() && it.none { s -> s.id in responsive }) 1 else 0 },
                { it.minOfOrNull { s -> fallbackRanks[s.host] ?: 0 } ?: 0 }
            ))
            .flatMap { group -> group.sortedBy { if (responsive.isNotEmpty() && it.id !in responsive) 1 else 0 } }
        // Candidates on the selected route get tier 0 and all others tier 1.
        return (sameServer + ConnectionCandidate.from(otherRoutes))
            .distinctBy { it.key }
            .map { it.withRouteTier(if (sameRoute(selected, it.server)) 0 else 1) }
    }

    /**
     * Cycles through every other route, routes with a responsive server first, and ends with the
     * current route. Within a route, candidates are grouped by address and ordered by the preferred
     * protocol, then by the protocol list.
     */
    fun serverCycle(
        servers: List<ServerConfig>,
        current: ServerConfig?,
        responsive: Set<String>,
        preferredProtocol: ProtocolType? = null,
        preferResponsiveAddresses: Boolean = false
    ): List<ConnectionCandidate> {
        // sortedBy is stable, so groups keep their rotated order within the responsive and
        // non-responsive halves.
        val serverGroups = otherServers(servers, current)
            .groupBy { routeKey(it) }
            .values
            .sortedBy { group -> if (group.any { it.id in responsive }) 0 else 1 }
        // The selected server's route, after every alternative.
        return (serverGroups + listOfNotNull(servers.filter { current != null && sameRoute(current, it) }.ifEmpty { null }))
            .map { group ->
                var hosts: Collection<List<ServerConfig>> = group
                    .groupBy { it.host }
                    .values
                // Without the flag, host groups stay in first-appearance order, since groupBy
                // preserves insertion order.
                if (preferResponsiveAddresses) {
                    hosts = hosts.sortedBy { host -> if (host.any { it.id in responsive }) 0 else 1 }
                }
                hosts
                    .flatMap { host ->
                        ConnectionCandidate.from(host).sortedBy {
                            if (it.transport.type == preferredProtocol) -1 else protocols.indexOf(it.transport.type)
                        }
                    }
            }
            .flatten()
            .distinctBy { it.key }
    }

    private fun routeKey(server: ServerConfig): RouteKey {
        val direct = DirectCatalogue.node(server)
        if (direct != null) return RouteKey(0, direct.id)
        val mesh = MeshPairCatalogue.pair(server)
        if (mesh != null) return RouteKey(1, mesh.entry, mesh.relay, mesh.exit)
        return RouteKey(2, server.id)
    }

    fun forServerChange(
        candidates: List<ConnectionCandidate>,
        current: ServerConfig?
    ): List<ConnectionCandidate> = candidates.map {
        // Here the tiers run the other way from withFallbacks: the current route gets 1 and every
        // other route 0.
        it.withRouteTier(if (current != null && sameRoute(current, it.server)) 1 else 0)
    }
}
