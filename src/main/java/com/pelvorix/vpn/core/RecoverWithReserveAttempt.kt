package com.pelvorix.vpn.core

import com.pelvorix.vpn.connection.WarmRecoveryResult
import kotlinx.coroutines.Job

/** Runs a reserve recovery only while the owner is current, and discards its result if the owner changed meanwhile. */
internal suspend fun recoverWithReserveAttempt(
    runCandidates: RunCandidatesActions,
    service: MelissaVpnService,
    commandOwner: Job,
    network: String,
    deadline: Long,
    wakeEpoch: Long,
    nextNetwork: String,
): WarmRecoveryResult {
    // Checked before starting, so no recovery runs for a superseded owner.
    if (!runCandidates.isCurrentOwner(network, wakeEpoch)) {
        return WarmRecoveryResult.OWNER_CHANGED
    }
    val result = service.manager.recoverWithReserve(nextNetwork, network, deadline)
    // Recovery suspends and ownership may change meanwhile, so a stale result is replaced by
    // OWNER_CHANGED.
    if (!runCandidates.isCurrentOwner(network, wakeEpoch)) {
        return WarmRecoveryResult.OWNER_CHANGED
    }
    return result
}
