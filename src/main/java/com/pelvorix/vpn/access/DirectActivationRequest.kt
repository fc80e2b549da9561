/*
 * Runs a direct activation request that falls back to pinned hosts. The public request is tried
 * first. Unless its failure forbids fallback, each host is then tried in order until one succeeds.
 * Cancellation always propagates, and a compatibility requirement ends the whole sequence.
 */
package com.pelvorix.vpn.access

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Fallback stops when the server asked for a retry delay, or when a response failure is not
 * retryable. The && binds before the ||.
 */
internal fun AccessException.stopsCatalogueFallback(): Boolean =
    retryAfterMillis > 0 || kind == AccessFailureKind.RESPONSE && !retryable

// Tries the public request first, then falls back to each pinned host in turn.
internal suspend fun <T> requestDirectActivation(
    hosts: List<String>,
    publicRequest: suspend () -> T,
    pinnedRequest: suspend (String) -> T,
): T {
    // One to eight hosts are required.
    require(hosts.size in 1..MaxHosts)
    // A successful public request returns at once. Only an AccessException reaches the fallback
    // path.
    val direct = try {
        return publicRequest()
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (compatibility: ActivationCompatibilityRequired) {
        throw compatibility
    } catch (error: AccessException) {
        error
    }
    if (direct.stopsCatalogueFallback()) throw direct

    var lastError = direct
    for (host in hosts) {
        // Cancellation is checked before each host, so a cancelled caller never starts another
        // request.
        currentCoroutineContext().ensureActive()
        try {
            return pinnedRequest(host)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (compatibility: ActivationCompatibilityRequired) {
            // The error is rebuilt with the host that required compatibility, so the caller knows
            // which host it was.
            throw ActivationCompatibilityRequired(compatibility.guest, host)
        } catch (error: AccessException) {
            lastError = error
            if (error.stopsCatalogueFallback()) throw error
        }
    }
    // Because at least one host always runs, the error thrown here is the last pinned host's, not
    // the public request's.
    throw lastError
}

private const val MaxHosts = 8
