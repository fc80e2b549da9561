/*
 * Probes the endpoint over HTTPS against the candidate's expected exits, calling confirmDetailed
 * when independent and checkDetailed otherwise, and passes the diagnostics through to either call.
 */
package com.pelvorix.vpn.core

import com.pelvorix.vpn.connection.ConnectionCandidate

internal suspend fun ProxyVpnService.recordProbeOutcome(
  independent: Boolean,
  endpoint: ReserveEndpoint,
  candidate: ConnectionCandidate,
  diagnostics: ProbePhaseDiagnostics,
): ReserveProbeOutcome = if (independent) {
  ReserveHttpsProbe.confirmDetailed(endpoint, expectedExits(candidate), diagnostics)
} else {
  ReserveHttpsProbe.checkDetailed(endpoint, expectedExits(candidate), diagnostics)
}
