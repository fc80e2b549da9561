/*
 * Starts the slot at the given index with the candidate and returns the endpoint that start
 * yields.
 */
package com.pelvorix.vpn.core

import com.pelvorix.vpn.connection.ConnectionCandidate

internal suspend fun ProxyVpnService.startSlot(
  slot: Int,
  candidate: ConnectionCandidate,
): ReserveEndpoint = slots[slot].start(candidate)
