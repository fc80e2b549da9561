/*
 * Stops the reserve pool if one is given, then stops the native core even when stopping the pool
 * throws.
 */
package com.pelvorix.vpn.core

import com.pelvorix.vpn.connection.ConnectionCandidate
import com.pelvorix.vpn.connection.HotReservePool

internal suspend fun ProxyVpnService.stopCoreAndRelease(
    pool: HotReservePool<ConnectionCandidate, ReserveEndpoint>?,
    releaseTun: Boolean,
) {
    try {
        pool?.stop()
    } finally {
        stopNativeCore(releaseTun)
    }
}
