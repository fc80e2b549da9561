/*
 * Hands the candidate to the manager's connect call, along with the reserve list currently held in
 * the shared reference and the configured reserve count.
 */
package com.pelvorix.vpn.core

import com.pelvorix.vpn.connection.ConnectionCandidate
import kotlin.jvm.internal.Ref

suspend fun MelissaVpnService.attemptConnect(
    candidate: ConnectionCandidate,
    reserveUniverse: Ref.ObjectRef<List<ConnectionCandidate>>,
    latestReserves: suspend () -> List<ConnectionCandidate>
) {
    manager.connect(candidate, reserveUniverse.element, preferences.reserveCount(), latestReserves)
}
