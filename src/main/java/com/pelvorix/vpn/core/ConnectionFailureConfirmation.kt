/*
 * Decides whether a failed own HTTPS probe proves a broken connection: its result counts only when
 * the statuses read before and after the probe show the same connected session.
 */
package com.pelvorix.vpn.core

internal object ConnectionFailureConfirmation {

    fun evaluate(
        before: VpnStatus,
        after: VpnStatus,
        ownHttpsPositive: Boolean
    ): ConnectionFailureProof {
        // A missing server, an unset start time, or any change of server, protocol or start time
        // between the two reads means the probe cannot be tied to one session.
        if (
            before.state != VpnState.CONNECTED ||
            after.state != VpnState.CONNECTED ||
            before.serverId == null ||
            before.connectedSince <= 0L ||
            before.serverId != after.serverId ||
            before.protocol != after.protocol ||
            before.connectedSince != after.connectedSince
        ) return ConnectionFailureProof.INCONCLUSIVE
        return if (ownHttpsPositive) {
            ConnectionFailureProof.REACHABLE
        } else {
            ConnectionFailureProof.FAILED
        }
    }

    suspend fun check(
        readStatus: () -> VpnStatus,
        ownHttpsProof: suspend () -> Boolean
    ): ConnectionFailureProof {
        val before = readStatus()
        val proof = ownHttpsProof()
        return evaluate(before, readStatus(), proof)
    }
}
