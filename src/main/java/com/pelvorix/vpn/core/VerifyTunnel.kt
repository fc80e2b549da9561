/*
 * Polls a connected tunnel every 250 ms until a connectivity probe succeeds under unchanged
 * conditions, then records that proof. Each pass refreshes statistics and snapshots the candidate
 * key, network key and health-proof revision. It then probes within the candidate's budget and
 * compares the snapshot afterwards. Results are returned through the Ref holders, so callers read
 * them only after a true return.
 */
package com.pelvorix.vpn.core

import com.pelvorix.vpn.connection.ConnectionCandidate
import com.pelvorix.vpn.connection.ConnectionSession
import com.pelvorix.vpn.diagnostics.DiagnosticsOutcome
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun MelissaVpnService.verifyTunnel(
    candidate: ConnectionCandidate,
    ownTunnelProof: Ref.ObjectRef<String?>,
    ownTunnelProofNetwork: Ref.ObjectRef<String?>,
    ownTunnelProofRevision: Ref.LongRef,
    outcome: Ref.ObjectRef<DiagnosticsOutcome?>
): Boolean {
    while (coroutineContext.isActive) {
        manager.refreshStatistics()
        // Leaving CONNECTED ends verification with false and leaves the proof holders unchanged.
        if (manager.status.value.state != VpnState.CONNECTED) return false
        // Falls back to the passed candidate's key when the manager reports no current candidate.
        val preservedIdentity = manager.currentCandidate()?.key ?: candidate.key
        val preservedNetwork = checker.networkKey()
        val preservedRevision = manager.healthProofRevision
        // AWG tunnels are only probed once a handshake has been seen.
        if (candidate.isAwg && !manager.status.value.handshake) {
            delay(250L)
            continue
        }
        if (checker.testConnection(
                ConnectionSession.probeBudget(candidate)
            )
        ) {
            // The proof only counts if candidate, network and revision did not change during the probe.
            val finalIdentity = manager.currentCandidate()?.key ?: candidate.key
            // A connection check still running in the manager also voids the proof.
            if (
                preservedIdentity == finalIdentity &&
                preservedNetwork == checker.networkKey() &&
                preservedRevision == manager.healthProofRevision &&
                !manager.checkingConnection()
            ) {
                ownTunnelProof.element = preservedIdentity
                ownTunnelProofNetwork.element = preservedNetwork
                ownTunnelProofRevision.element = preservedRevision
                outcome.element = DiagnosticsOutcome.SUCCESS
                return true
            }
        }
        delay(250L)
    }
    // This line is reached only when the coroutine is no longer active; a cancellation during
    // delay throws instead.
    return false
}
