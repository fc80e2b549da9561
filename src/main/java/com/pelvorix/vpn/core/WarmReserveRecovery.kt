/*
 * Recovers the connection by promoting a warm reserve from the pool and proving it reaches an
 * expected exit before the request's deadline. A recovery is registered with the pool first, then
 * up to two promote-and-prove attempts follow. Each attempt checks ownership, cancellation and the
 * deadline before and after waiting for an authenticated address. An attempt succeeds only while
 * the promoted candidate is still the pool's selection.
 */
package com.pelvorix.vpn.core

import android.os.SystemClock
import com.pelvorix.vpn.connection.ConnectionCandidate
import com.pelvorix.vpn.connection.HotReservePool
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun ProxyVpnService.runWarmReserveRecovery(
    pool: HotReservePool<ConnectionCandidate, ReserveEndpoint>,
    request: WarmReserveRecoveryRequest,
    poolOwner: Int,
    generation: Int,
): Boolean {
    val operation = currentCoroutineContext().job
    val recoveryId = pool.beginWarmRecovery(
        request.expectedCandidate,
        { currentOwner(pool, poolOwner, generation, request) },
        { operation.isActive && SystemClock.elapsedRealtime() < request.deadlineElapsed },
    ) ?: return false
    var completed = false
    try {
        repeat(2) {
            currentCoroutineContext().ensureActive()
            if (!currentOwner(pool, poolOwner, generation, request)) return false
            if (!operation.isActive || SystemClock.elapsedRealtime() >= request.deadlineElapsed) return false
            val promoted = pool.promoteWarmReserve(recoveryId) ?: return false
            val candidate = promoted.key
            val exits = expectedExits(promoted)
            // Caps the proof wait at the time left: with 300 ms remaining and a larger
            // PROOF_MILLIS, the wait is 300 ms.
            val timeout = minOf(WarmReserveRecoveryControl.PROOF_MILLIS, request.deadlineElapsed - SystemClock.elapsedRealtime())
            if (timeout <= 0L) return false
            val authenticatedAddress = withTimeoutOrNull(timeout) {
                recoveredAddress(exits)
            }
            // Checks again after the wait, since the deadline may have passed or ownership may
            // have moved during it.
            currentCoroutineContext().ensureActive()
            if (!currentOwner(pool, poolOwner, generation, request) ||
                !operation.isActive ||
                SystemClock.elapsedRealtime() >= request.deadlineElapsed
            ) return false
            if (pool.selection?.first?.key == candidate &&
                authenticatedAddress != null &&
                authenticatedAddress in exits
            ) {
                completed = pool.finishWarmRecovery(recoveryId, true)
                return completed
            }
        }
        return false
    } finally {
        // Any early return, false result or exception reports the registered recovery as
        // unsuccessful.
        if (!completed) pool.finishWarmRecovery(recoveryId, false)
    }
}
