package com.pelvorix.vpn.core

/**
 * Returns a lambda, so ownership is rechecked on every call.
 */
internal fun attemptOwnsStartup(
    outer: RunCandidatesActions,
    service: MelissaVpnService,
    startupNetwork: String
): () -> Boolean = { outer.ownsStartup(startupNetwork) }
