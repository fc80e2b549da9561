/*
 * Promotes the candidate, then asks selected() for the current owner. A different owner is
 * verified, and an EXHAUSTED proof makes that owner the next candidate.
 */
package com.pelvorix.vpn.core

import com.pelvorix.vpn.connection.WarmRecoveryResult

// Promotes the candidate and verifies a newly selected owner, retrying at most twice.
suspend fun recoverAndVerifyWarmReserve(
    original: String,
    selected: () -> String?,
    promote: suspend (String) -> WarmRecoveryResult,
    verify: suspend (String) -> WarmRecoveryResult
): WarmRecoveryResult {
    var candidate = original
    var recoveryAttempt = 0
    var result = promote(candidate)
    while (true) {
        if (result == WarmRecoveryResult.OWNER_CHANGED) return result
        val owner = selected()
        // A missing candidate whose owner has already moved elsewhere counts as an owner change,
        // not a failure.
        if (result == WarmRecoveryResult.NOT_AVAILABLE && owner != null && owner != candidate) return WarmRecoveryResult.OWNER_CHANGED
        val ownerReplaced = result == WarmRecoveryResult.EXHAUSTED && owner != null && owner != candidate
        if (result != WarmRecoveryResult.RECOVERED && !ownerReplaced) {
            // Only the first round returns its own failure; later rounds report EXHAUSTED.
            return if (recoveryAttempt == 0) result else WarmRecoveryResult.EXHAUSTED
        }
        if (owner == null) return WarmRecoveryResult.OWNER_CHANGED
        if (owner == candidate || owner == original) return WarmRecoveryResult.EXHAUSTED
        val proof = verify(owner)
        if (proof != WarmRecoveryResult.EXHAUSTED) return proof
        candidate = owner
        // A second EXHAUSTED proof brings this to 2, which ends the loop before a third promote.
        recoveryAttempt++
        if (recoveryAttempt >= 2) return WarmRecoveryResult.EXHAUSTED
        result = promote(candidate)
    }
}
