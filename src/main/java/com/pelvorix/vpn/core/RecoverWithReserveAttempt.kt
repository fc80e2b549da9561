package com.pelvorix.vpn.core

import com.pelvorix.vpn.connection.WarmRecoveryResult
import kotlinx.coroutines.Job

/** Runs a reserve recovery only while the owner is current, and discards its result if the owner changed meanwhile. */
internal suspend fun recoverWithReserveAttempt(
    runner: RunCandidatesActions,
    service: MelissaVpnService,
    commandOwner: Job,
    network: String,
    deadline: Long,
    wakeEpoch: Long,
    expectedCandidate: String,
): WarmRecoveryResult {
    // Checked before starting, so no recovery runs for a superseded owner.
    if (!runner.isCurrentOwner(network, wakeEpoch)) {
        return WarmRecoveryResult.OWNER_CHANGED
    }
    val result = service.manager.recoverWithReserve(expectedCandidate, network, deadline)
    // Recovery suspends and ownership may change meanwhile, so a stale result is replaced by
    // OWNER_CHANGED.
    if (!runner.isCurrentOwner(network, wakeEpoch)) {
        return WarmRecoveryResult.OWNER_CHANGED
    }
    return result
}
