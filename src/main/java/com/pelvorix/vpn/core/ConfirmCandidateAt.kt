/*
 * Forwards a candidate and reserve endpoint to the service's confirmCandidate and returns its
 * Boolean result unchanged.
 */
package com.pelvorix.vpn.core

import com.pelvorix.vpn.connection.ConnectionCandidate

internal suspend fun ProxyVpnService.confirmCandidateAt(
  candidate: ConnectionCandidate,
  endpoint: ReserveEndpoint,
): Boolean = confirmCandidate(candidate, endpoint)
