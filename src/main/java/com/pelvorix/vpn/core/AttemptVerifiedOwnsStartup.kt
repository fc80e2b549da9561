package com.pelvorix.vpn.core

/**
 * Same check as attemptOwnsStartup, run again on each invocation.
 */
internal fun attemptVerifiedOwnsStartup(
    outer: RunCandidatesActions,
    service: MelissaVpnService,
    startupNetwork: String
): () -> Boolean = {
    outer.ownsStartup(startupNetwork)
}
