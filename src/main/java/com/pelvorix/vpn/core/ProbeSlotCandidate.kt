/*
 * Forwards a candidate and reserve endpoint to the service's probeCandidate and returns its
 * Boolean result unchanged.
 */
package com.pelvorix.vpn.core

import com.pelvorix.vpn.connection.ConnectionCandidate

internal suspend fun ProxyVpnService.probeSlotCandidate(
  candidate: ConnectionCandidate,
  endpoint: ReserveEndpoint,
): Boolean = probeCandidate(candidate, endpoint)
