/*
 * Groups a primary candidate, a candidate list and a reserve count, compared by value.
 */
package com.pelvorix.vpn.core

import com.pelvorix.vpn.connection.ConnectionCandidate

internal data class ReserveStartRequest(
    val primary: ConnectionCandidate,
    val candidates: List<ConnectionCandidate>,
    val reserveCount: Int,
)
