/*
 * Returns a lambda that asks the runner on each call whether it owns startupNetwork.
 */
package com.pelvorix.vpn.core

internal fun attemptOwnsStartup(
    runner: RunCandidatesActions,
    service: MelissaVpnService,
    startupNetwork: String
): () -> Boolean = { runner.ownsStartup(startupNetwork) }
