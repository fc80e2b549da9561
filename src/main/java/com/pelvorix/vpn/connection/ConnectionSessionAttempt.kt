/*
 * Runs one attempt and turns any ordinary exception into false, while cancellation is rethrown so
 * the calling coroutine still stops.
 */
package com.pelvorix.vpn.connection

import java.util.concurrent.CancellationException

internal suspend fun ConnectionSession.Actions.attemptCandidate(
    candidate: ConnectionCandidate,
): Boolean = try {
    attempt(candidate)
} catch (cancelled: CancellationException) {
    throw cancelled
} catch (_: Exception) {
    false
}
