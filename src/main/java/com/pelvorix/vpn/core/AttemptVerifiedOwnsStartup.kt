package com.pelvorix.vpn.core

/**
 * Same check as attemptOwnsStartup, run again on each invocation.
 */
fun attemptVerifiedOwnsStartup(
    outer: VpnEstablishmentJob,
    service: MelissaVpnService,
    startupNetwork: String
): () -> Boolean = {
    outer.attemptOwnsStartup(service, startupNetwork)
}
