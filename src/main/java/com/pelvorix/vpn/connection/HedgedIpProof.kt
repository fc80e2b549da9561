package com.pelvorix.vpn.connection

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select

/**
 * Race two IP-proof probes and return the first that reports an address, cancelling the other.
 *
 * The secondary starts once the primary has returned null or after [hedgeMillis]. An address
 * outside [expected] reported before a winner is accepted is returned instead of the winner.
 */
internal suspend fun hedgedIpProof(
    primary: suspend () -> String?,
    secondary: suspend () -> String?,
    expected: Set<String>? = null,
    hedgeMillis: Long = 2_000,
): String? = coroutineScope {
    // Capacity two lets both probes send without suspending after the receiver has stopped.
    val results = Channel<String?>(2)
    // Completed only when the primary returns null, so the secondary need not wait for the hedge delay.
    val primaryFailed = CompletableDeferred<Unit>()
    val lock = Any()
    var accepted = false
    var mismatch: String? = null

    suspend fun offer(value: String?) {
        val deliver = synchronized(lock) {
            if (accepted) return@synchronized false
            if (value != null && expected != null && value !in expected) mismatch = value
            true
        }
        if (deliver) results.send(value)
    }

    val jobs = listOf(
        launch {
            val value = primary()
            offer(value)
            if (value == null) primaryFailed.complete(Unit)
        },
        launch {
            select {
                primaryFailed.onAwait {}
                onTimeout(hedgeMillis) {}
            }
            offer(secondary())
        },
    )

    try {
        var winner: String? = null
        // A null from the first finisher waits for the second; the loop stops at the first
        // address.
        repeat(2) {
            if (winner != null) return@repeat
            winner = results.receive()
        }
        synchronized(lock) {
            accepted = true
            // A mismatch replaces the winner only when some probe reported an address; the last
            // mismatch recorded wins.
            winner?.let { found ->
                mismatch?.let { winner = it }
            }
        }
        winner
    } finally {
        // Also runs on cancellation or failure, so late offers are dropped.
        synchronized(lock) { accepted = true }
        jobs.forEach { it.cancel() }
    }
}
