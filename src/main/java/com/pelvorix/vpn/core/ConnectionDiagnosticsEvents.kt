package com.pelvorix.vpn.core

import com.pelvorix.vpn.connection.ConnectionCandidate
import com.pelvorix.vpn.connection.ReserveRouteState
import com.pelvorix.vpn.diagnostics.DiagnosticsFailureCategory

/**
 * True when a connected status is followed by a newer
 * [VpnStatus.connectedSince] on a route the previous status listed as a ready
 * reserve, i.e. a reserve route was promoted.
 */
internal fun diagnosticsReservePromoted(previous: VpnStatus?, current: VpnStatus): Boolean =
    previous?.state == VpnState.CONNECTED &&
        current.state == VpnState.CONNECTED &&
        current.connectedSince != previous.connectedSince &&
        previous.readyReserveRoutes.any {
            // A route matches on both server and protocol. The same server on another protocol is
            // not a promotion.
            it.serverId == current.serverId && it.protocol == current.protocol
        }

/**
 * Maps a confirmed connection-loss reason to its diagnostics failure category;
 * any other reason is not reported.
 */
internal fun diagnosticsConfirmedConnectionLoss(reason: String): DiagnosticsFailureCategory? =
    when (reason) {
        "health_failed" -> DiagnosticsFailureCategory.VERIFICATION
        "transport_lost" -> DiagnosticsFailureCategory.PROCESS_EXIT
        else -> null
    }

/**
 * Returns [requested] unless a different candidate (by key) is current.
 */
internal fun diagnosticsAttemptCandidate(
    requested: ConnectionCandidate,
    current: ConnectionCandidate?,
): ConnectionCandidate? = requested.takeIf { current == null || current.key == it.key }
