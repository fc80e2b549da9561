/*
 * Suspends on the same healthWake channel that the health-check wait receives from.
 */
package com.pelvorix.vpn.core

suspend fun MelissaVpnService.awaitLocalStartRetry() {
    healthWake.receive()
}
