package com.pelvorix.vpn.core

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select

/**
 * Reserve probe with Kotlin coroutines structured concurrency.
 *
 *  - The secondary probe starts once the primary reports a non-terminal outcome, or after
 *    [hedgeMillis], whichever comes first.
 *  - Leftover in-flight probe coroutines are cancelled when the result is settled.
 *  - A terminal outcome wins; once an EXIT_MISMATCH has been seen it is what gets reported.
 */
internal suspend fun hedgedReserveProbe(
    primary: suspend () -> ReserveProbeOutcome,
    secondary: suspend () -> ReserveProbeOutcome,
    hedgeMillis: Long = 2000L
): ReserveProbeOutcome = coroutineScope {
    // Capacity 2 fits the at most one submit per probe, so send never suspends, even after the
    // result is settled.
    val done = Channel<ReserveProbeOutcome>(capacity = 2)
    val secondaryGate = CompletableDeferred<Unit>()
    val lock = Any()
    var accepted = false
    var sawExitMismatch = false

    suspend fun submit(outcome: ReserveProbeOutcome) {
        val accept: Boolean = synchronized(lock) {
            if (accepted) {
                false
            } else {
                if (outcome == ReserveProbeOutcome.EXIT_MISMATCH) sawExitMismatch = true
                true
            }
        }
        if (accept) done.send(outcome)
    }

    val jobs = listOf(
        launch {
            val outcome = primary()
            submit(outcome)
            // A non-terminal primary result releases the secondary probe early.
            if (outcome != ReserveProbeOutcome.SUCCESS && outcome != ReserveProbeOutcome.EXIT_MISMATCH) {
                secondaryGate.complete(Unit)
            }
        },
        launch {
            // Starts on whichever comes first: early release by the primary or the hedge delay.
            select<Unit> {
                secondaryGate.onAwait { }
                onTimeout(hedgeMillis) { }
            }
            submit(secondary())
        }
    )

    try {
        var firstOutcome = ReserveProbeOutcome.TIMEOUT
        repeat(2) { index ->
            val outcome = done.receive()
            if (outcome == ReserveProbeOutcome.SUCCESS || outcome == ReserveProbeOutcome.EXIT_MISMATCH) {
                // A SUCCESS received first still reports EXIT_MISMATCH if the other probe's
                // mismatch was already accepted. Setting accepted makes later submits drop.
                return@coroutineScope synchronized(lock) {
                    accepted = true
                    if (sawExitMismatch) ReserveProbeOutcome.EXIT_MISMATCH else outcome
                }
            }
            // Without a terminal outcome, the first one received is reported.
            if (index == 0) firstOutcome = outcome
        }
        firstOutcome
    } finally {
        synchronized(lock) { accepted = true }
        // coroutineScope waits for its children, so a secondary still waiting out hedgeMillis
        // after a primary SUCCESS would otherwise delay the return.
        jobs.forEach { it.cancel() }
    }
}
