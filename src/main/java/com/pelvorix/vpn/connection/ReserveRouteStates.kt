/*
 * Turns ready connection candidates into a compact JSON list of route identifiers, and reads such
 * lists back. from() resolves node ids through the direct catalogue first, then the mesh pair
 * catalogue, and encode() passes it at most two candidates. decode() limits the input size and the
 * route count, then applies the same valid() check to each parsed route.
 */
package com.pelvorix.vpn.connection

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pelvorix.vpn.data.model.ProtocolType
import com.pelvorix.vpn.mesh.DirectCatalogue
import com.pelvorix.vpn.mesh.IsolatedNodes
import com.pelvorix.vpn.mesh.MeshPairCatalogue

/**
 * Converts redacted route snapshots into a compact JSON format.
 *
 * Hostnames, destinations, usernames, passwords and raw reserve profiles are
 * absent; only diagnostic identifiers are written.
 */
object ReserveRouteStates {
    /**
     * Longer input is refused before parsing.
     */
    private const val MAX_JSON_CHARACTERS = 4096
    private val serverIdPattern = Regex("[A-Za-z0-9_.:-]{1,96}")
    private val supported = setOf(
        ProtocolType.VLESS_XHTTP,
        ProtocolType.ANYTLS,
        ProtocolType.MIERU,
        ProtocolType.HYSTERIA2,
        ProtocolType.AMNEZIAWG_3_1
    )

    /**
     * Validates the opaque identifiers of a route snapshot.
     */
    private fun valid(value: ReserveRouteState): Boolean =
        serverIdPattern.matches(value.serverId) &&
            value.protocol in supported &&
            value.nodeIds.size in 1..3 &&
            value.nodeIds.distinct().size == value.nodeIds.size &&
            value.nodeIds.all { nodeId ->
                IsolatedNodes.hosts.containsKey(nodeId) &&
                    nodeId !in DevelopmentServers.revokedNodes
            }

    /** Extracts a validated public route identifier without reconstructing its credentials. */
    internal fun from(candidate: ConnectionCandidate): ReserveRouteState? {
        if (!DevelopmentServers.allowsProfile(candidate.server)) return null
        // A direct node wins. A mesh pair yields entry, relay and exit in that order and drops
        // null members, so a pair may give fewer than three ids.
        val nodeIds =
            DirectCatalogue.node(candidate.server)?.let { listOf(it.id) }
                ?: MeshPairCatalogue.pair(candidate.server)
                    ?.let { listOfNotNull(it.entry, it.relay, it.exit) }
                    ?: return null
        val state = ReserveRouteState(
            serverId = candidate.server.id,
            protocol = candidate.transport.type,
            nodeIds = nodeIds
        )
        // Returns null rather than a partial route when any identifier fails validation.
        return state.takeIf { valid(it) }
    }

    /** Encodes at most the first two ready candidates. */
    internal fun encode(readyCandidates: List<ConnectionCandidate>): String {
        val routes = JsonArray()
        // The list is cut to two before resolving, so an unresolvable first candidate shrinks the
        // output instead of letting a third candidate in.
        readyCandidates.take(2).mapNotNull { from(it) }.forEach { route ->
            routes.add(
                JsonObject().apply {
                    addProperty("serverId", route.serverId)
                    // The enum name is written so that decode can read it back with valueOf.
                    addProperty("protocol", route.protocol.name)
                    add("nodeIds", JsonArray().apply { route.nodeIds.forEach(::add) })
                }
            )
        }
        return routes.toString()
    }

    /** Decodes a bounded snapshot, keeping only routes that pass validation. */
    fun decode(json: String?, readyCount: Int): List<ReserveRouteState> {
        if (json == null || json.length > MAX_JSON_CHARACTERS || readyCount !in 1..2) {
            return emptyList()
        }
        return runCatching {
            val array = JsonParser.parseString(json).asJsonArray
            // More than two routes rejects the whole snapshot, and this return exits decode
            // itself.
            if (array.size() > 2) return emptyList()
            // Each route fails on its own: a missing field or an unknown protocol drops only that
            // entry. With readyCount 1 and two stored routes, only the first is read.
            array.take(readyCount).mapNotNull { element ->
                runCatching {
                    val routeObject = element.asJsonObject
                    ReserveRouteState(
                        serverId = routeObject.get("serverId").asString,
                        protocol = ProtocolType.valueOf(routeObject.get("protocol").asString),
                        nodeIds = routeObject.get("nodeIds").asJsonArray.map { it.asString }
                    ).takeIf(::valid)
                }.getOrNull()
            }
        }.getOrDefault(emptyList())
    }
}
