/*
 * Runs the request, and on a retryable AccessException waits 300 ms and tries exactly once more. A
 * second failure propagates.
 */
package com.pelvorix.vpn.access

import kotlinx.coroutines.delay

internal object AccessRetry {
    suspend fun <T> run(request: suspend () -> T): T = try {
        request()
    } catch (error: AccessException) {
        if (!error.retryable) throw error
        delay(300)
        request()
    }
}
