/*
 * Runs a request against each host in turn and returns the first non-null result, giving each
 * attempt its own timeout. A timeout or other AccessException moves on to the next host. An
 * AccessException of kind RESPONSE, or one with a positive retry delay, is thrown at once.
 */
package com.pelvorix.vpn.access

import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext

// Tries the preferred host first, then the remaining aliases, each within its own time budget.
suspend fun <T> requestLegacyNodeActivation(
    aliases: List<String>,
    preferredHost: String? = null,
    attemptBudgetMillis: Long = 12_000L,
    request: suspend (host: String) -> T
): T {
    require(aliases.size in 1..8 && aliases.distinct().size == aliases.size)
    require(preferredHost == null || preferredHost in aliases)
    require(attemptBudgetMillis > 0)
    // Puts the preferred host first and drops its later repeat, so aliases [a, b, c] with
    // preferred b give [b, a, c].
    val hosts = listOfNotNull(preferredHost).plus(aliases).distinct()
    var lastFailure: AccessException? = null
    hosts.forEach { host ->
        coroutineContext.ensureActive()
        try {
            val response = withTimeoutOrNull(attemptBudgetMillis) {
                request(host)
            }
            // A caller cancelled during the attempt stops here, before a result is returned or a
            // timeout is recorded.
            coroutineContext.ensureActive()
            if (response != null) return response
            lastFailure = AccessException(
                "Адрес выбранного сервера не ответил вовремя.",
                retryable = true,
                kind = AccessFailureKind.TIMEOUT
            )
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (failure: AccessException) {
            lastFailure = failure
            if (failure.kind == AccessFailureKind.RESPONSE ||
                failure.retryAfterMillis > 0L
            ) throw failure
        }
    }
    // This is never null here, because there is at least one host and each pass returns, throws or
    // sets lastFailure.
    throw requireNotNull(lastFailure)
}
