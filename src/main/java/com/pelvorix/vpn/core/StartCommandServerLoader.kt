/*
 * Reads every server from the repository and keeps those that the mode filter accepts for the
 * given action and hidden flag. It wraps the kept servers as connection candidates.
 */
package com.pelvorix.vpn.core

import com.pelvorix.vpn.connection.ConnectionCandidate

/**
 * Loads the servers visible in the requested connection mode.
 */
class StartCommandServerLoader(
    private val service: MelissaVpnService,
    private val effectiveAction: String?,
    private val hidden: Boolean,
) {
    suspend fun load(): List<ConnectionCandidate> =
        ConnectionCandidate.from(
            service.repository.getServers().filter { server ->
                StartCommandServerFilter.matchesMode(effectiveAction, hidden, server)
            }
        )
}
