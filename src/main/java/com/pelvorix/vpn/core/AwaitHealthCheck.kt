/*
 * Suspends until one value is received from the service's healthWake channel.
 */
package com.pelvorix.vpn.core

suspend fun MelissaVpnService.awaitHealthCheck() {
    healthWake.receive()
}
