/*
 * Describes the node path a diagnosed connection took and checks it against node catalogues. from
 * turns a connection candidate into a route, trying the direct catalogue first and then the mesh
 * pair catalogue. It keeps the result only when valid passes.
 */
package com.pelvorix.vpn.diagnostics

import com.pelvorix.vpn.connection.ConnectionCandidate
import com.pelvorix.vpn.connection.DevelopmentServers
import com.pelvorix.vpn.mesh.DirectCatalogue
import com.pelvorix.vpn.mesh.IsolatedNodes
import com.pelvorix.vpn.mesh.MeshPairCatalogue

data class DiagnosticsRoute(
    val entryNodeId: String,
    val relayNodeId: String? = null,
    val exitNodeId: String? = null,
    val serverHost: String,
    val serverPort: Int,
    val mode: DiagnosticsMode
) {
    fun valid(): Boolean {
        fun approved(id: String) = id in IsolatedNodes.hosts && id !in DevelopmentServers.revokedNodes
        // The order matters here: getValue throws for an absent key, so the entry node must pass
        // approved before its host list is read.
        if (!approved(entryNodeId) || serverHost !in IsolatedNodes.hosts.getValue(entryNodeId) ||
            !DevelopmentServers.allowsTransport(serverHost) || serverPort !in 1..65535
        ) return false
        // The exit and relay, when present, must be approved and must differ from the nodes
        // checked before them.
        exitNodeId?.let { if (!approved(it) || it == entryNodeId) return false }
        relayNodeId?.let { if (!approved(it) || it in listOf(entryNodeId, exitNodeId)) return false }
        // Mode fixes which optional nodes are set: STANDARD has neither, MESH has only an exit,
        // and HIDDEN has both. A relay with no exit fails every mode.
        return when (mode) {
            DiagnosticsMode.STANDARD -> relayNodeId == null && exitNodeId == null
            DiagnosticsMode.MESH -> relayNodeId == null && exitNodeId != null
            DiagnosticsMode.HIDDEN -> relayNodeId != null && exitNodeId != null
        }
    }

    companion object {
        internal fun from(candidate: ConnectionCandidate?): DiagnosticsRoute? {
            candidate ?: return null
            if (candidate.transport.type !in diagnosticsProtocols) return null
            DirectCatalogue.node(candidate.server)?.let {
                return DiagnosticsRoute(it.id, serverHost = candidate.server.host, serverPort = candidate.transport.port, mode = DiagnosticsMode.STANDARD).takeIf(DiagnosticsRoute::valid)
            }
            // A pair with no relay gives MESH and a pair with a relay gives HIDDEN. A server found
            // in neither catalogue returns null.
            val pair = MeshPairCatalogue.pair(candidate.server) ?: return null
            return DiagnosticsRoute(pair.entry, pair.relay, pair.exit, candidate.server.host, candidate.transport.port, if (pair.relay == null) DiagnosticsMode.MESH else DiagnosticsMode.HIDDEN).takeIf(DiagnosticsRoute::valid)
        }
    }
}
