/*
 * Returns a lambda that re-asks the runner on every call whether it owns startupNetwork.
 */
package com.pelvorix.vpn.core

internal fun attemptVerifiedOwnsStartup(
    runner: RunCandidatesActions,
    service: MelissaVpnService,
    startupNetwork: String
): () -> Boolean = {
    runner.ownsStartup(startupNetwork)
}
