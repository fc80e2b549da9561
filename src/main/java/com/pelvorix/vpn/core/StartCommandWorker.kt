/*
 * Runs the connection candidates while a sibling coroutine renews them, and both share the same
 * list and expiry holder.
 */
package com.pelvorix.vpn.core

import com.pelvorix.vpn.connection.ConnectionCandidate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

internal class StartCommandWorker(
    private val service: MelissaVpnService,
    private val candidates: MutableList<ConnectionCandidate>,
    private val validUntil: Ref.LongRef,
    private val protocol: String?,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val renewalJob =
            scope.launch {
                CandidateRenewalLoop(
                    service = service,
                    validUntil = validUntil,
                    candidates = candidates,
                    protocol = protocol,
                ).run(this)
            }
        // The session stays valid only while the current second is before validUntil, and the
        // renewal loop can move that value forward while this call runs.
        try {
            service.runCandidates(
                candidates,
                sessionValid = {
                    System.currentTimeMillis() / 1_000 < validUntil.element
                },
            )
        } finally {
            // Because this runs in finally, the renewal loop stops on normal return, failure or
            // cancellation. The join makes sure it no longer changes the shared list afterwards.
            renewalJob.cancelAndJoin()
        }
    }
}
