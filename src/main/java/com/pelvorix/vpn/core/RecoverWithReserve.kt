/*
 * Recovers a candidate through a warm reserve and verifies the promoted reserve by probing the
 * external address through the tunnel. recoverAndVerifyWarmReserve receives the original key, a
 * reader of the selected key, a promote step delegating to recoverWithReserveAttempt, and a
 * trailing check that returns the verdict for a reserve key. The check snapshots candidate,
 * network and health-proof revision, probes within the remaining deadline, then requires unchanged
 * ownership, candidate and revision before OwnTunnelProof decides. On acceptance it writes the
 * three Ref holders, confirms internet, rechecks, and returns RECOVERED only when status reports
 * internet ready.
 */
package com.pelvorix.vpn.core

import android.os.SystemClock
import com.pelvorix.vpn.connection.ConnectionCandidate
import com.pelvorix.vpn.connection.ExpectedExit
import com.pelvorix.vpn.connection.WarmRecoveryResult
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

/**
 * deadline uses the SystemClock.elapsedRealtime timebase, since it is compared against that clock
 * below.
 */
internal suspend fun CoroutineScope.recoverWithReserve(
    candidate: ConnectionCandidate,
    service: MelissaVpnService,
    network: String,
    deadline: Long,
    runner: RunCandidatesActions,
    commandOwner: Job,
    wakeEpoch: Long,
    ownTunnelProof: Ref.ObjectRef<String?>,
    ownTunnelProofNetwork: Ref.ObjectRef<String?>,
    ownTunnelProofRevision: Ref.LongRef,
): WarmRecoveryResult {
    val owner = candidate.key
    return recoverAndVerifyWarmReserve(
        original = owner,
        selected = { service.manager.currentCandidate()?.key },
        promote = { key -> recoverWithReserveAttempt(runner, service, commandOwner, network, deadline, wakeEpoch, key) },
    ) { reserve ->
        val current = service.manager.currentCandidate()
            ?: return@recoverAndVerifyWarmReserve WarmRecoveryResult.OWNER_CHANGED
        if (current.key != reserve) return@recoverAndVerifyWarmReserve WarmRecoveryResult.OWNER_CHANGED
        val before = OwnTunnelProofIdentity(
            candidate = reserve,
            network = network,
            revision = service.manager.healthProofRevision,
        )
        val exitHosts = ExpectedExit.hosts(current)
        // Probe budget is the smaller of PROOF_MILLIS and the time left, e.g. 1500 ms left gives
        // 1500 ms whenever PROOF_MILLIS is larger.
        val checkTimeout = minOf(WarmReserveRecoveryControl.PROOF_MILLIS, deadline - SystemClock.elapsedRealtime())
        // A deadline already reached leaves a zero or negative budget, so no probe is made.
        if (checkTimeout <= 0) return@recoverAndVerifyWarmReserve WarmRecoveryResult.EXHAUSTED
        // A timeout yields a null address, which OwnTunnelProof then rejects.
        val address = withTimeoutOrNull(checkTimeout) { service.fetchExternalAddress(exitHosts) }
        // Rethrows cancellation of this scope, so a cancelled recovery never reaches confirmation.
        ensureActive()
        if (SystemClock.elapsedRealtime() >= deadline) return@recoverAndVerifyWarmReserve WarmRecoveryResult.EXHAUSTED
        // A newer owner or wake epoch for this network means the outcome belongs elsewhere.
        if (!runner.isCurrentOwner(network, wakeEpoch)) {
            return@recoverAndVerifyWarmReserve WarmRecoveryResult.OWNER_CHANGED
        }
        val afterPreflight = service.manager.currentCandidate()
        // Drift of the candidate or revision is reported as OWNER_CHANGED here, before the
        // combined check that would only report EXHAUSTED.
        if (afterPreflight?.key != reserve || service.manager.healthProofRevision != before.revision) {
            return@recoverAndVerifyWarmReserve WarmRecoveryResult.OWNER_CHANGED
        }
        // The observed exit address only counts if the tunnel identity did not change during the probe.
        val after = OwnTunnelProofIdentity(
            candidate = service.manager.currentCandidate()?.key,
            network = service.checker.networkKey(),
            revision = service.manager.healthProofRevision,
        )
        // after reads the live network key, so a network change since the snapshot breaks
        // equality; a running connection check also rejects.
        if (!OwnTunnelProof.accepts(
                before = before,
                after = after,
                checking = service.manager.checkingConnection(),
                address = address,
                expected = exitHosts,
            )
        ) {
            return@recoverAndVerifyWarmReserve WarmRecoveryResult.EXHAUSTED
        }
        // These holders stay set even when a later check returns OWNER_CHANGED.
        ownTunnelProof.element = reserve
        ownTunnelProofNetwork.element = network
        ownTunnelProofRevision.element = before.revision
        // Confirmation carries the snapshot revision, tying it to the state that was probed.
        service.manager.confirmInternet(ready = true, candidate = reserve, proofRevision = before.revision)
        // Ownership and identity are checked again after confirmation, with OWNER_CHANGED on any
        // drift.
        if (!runner.isCurrentOwner(network, wakeEpoch)) {
            return@recoverAndVerifyWarmReserve WarmRecoveryResult.OWNER_CHANGED
        }
        val confirmed = service.manager.currentCandidate()
        if (confirmed?.key != reserve || service.manager.healthProofRevision != before.revision) {
            return@recoverAndVerifyWarmReserve WarmRecoveryResult.OWNER_CHANGED
        }
        // A proof alone is not enough; status must report internet ready, and lastInternetCheckAt
        // takes wall-clock time, unlike the deadline.
        if (!service.manager.status.value.internetReady) WarmRecoveryResult.EXHAUSTED else {
            service.lastInternetCheckAt = System.currentTimeMillis()
            WarmRecoveryResult.RECOVERED
        }
    }
}
