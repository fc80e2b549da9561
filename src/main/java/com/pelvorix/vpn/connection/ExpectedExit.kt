package com.pelvorix.vpn.connection

import com.pelvorix.vpn.data.model.ProtocolConfig
import com.pelvorix.vpn.mesh.IsolatedNodes

/** Exit addresses a candidate is expected to report: its own host, or an isolated node's hosts. */
internal object ExpectedExit {
    fun hosts(candidate: ConnectionCandidate): Set<String> {
        // The candidate's own transport wins, else the first server protocol with a mesh exit or
        // direct node.
        val transport: ProtocolConfig? =
            candidate.transport.takeIf { it.meshExitId != null || it.directNodeId != null }
                ?: candidate.server.protocols.firstOrNull {
                    it.meshExitId != null || it.directNodeId != null
                }
        val nodeId = transport?.meshExitId ?: transport?.directNodeId
        if (nodeId == null) return setOf(candidate.server.host)
        // Unknown node ids give an empty set.
        return IsolatedNodes.hosts[nodeId].orEmpty().toSet()
    }
}
