package com.pelvorix.vpn.core

/**
 * Returns a lambda, so ownership is rechecked on every call.
 */
fun attemptOwnsStartup(
    outer: VpnEstablishmentJob,
    service: MelissaVpnService,
    startupNetwork: String
): () -> Boolean = { outer.attemptOwnsStartup(service, startupNetwork) }
