package com.pelvorix.vpn.core

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

// Retries the offer after each timeout, waiting retryMillis between tries, for as long as current() stays true.
internal suspend fun offerReservePage(
    current: () -> Boolean,
    retryMillis: Long = 2_000L,
    offer: suspend () -> Boolean,
): Boolean {
    while (true) {
        if (!current()) return false
        coroutineContext.ensureActive()
        try {
            return offer()
        } catch (expiry: TimeoutCancellationException) {
            // A timeout is itself a cancellation, so this rethrows when the enclosing coroutine
            // was cancelled too; only the offer's own timeout gets retried.
            coroutineContext.ensureActive()
            if (!current()) return false
            delay(retryMillis)
        }
    }
}
