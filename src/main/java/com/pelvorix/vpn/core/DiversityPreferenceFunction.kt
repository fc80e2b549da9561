/*
 * Exposes the diversityPreference member as a function value that scores one candidate against a
 * list, returning an Int.
 */
package com.pelvorix.vpn.core

import com.pelvorix.vpn.connection.ConnectionCandidate
import com.pelvorix.vpn.connection.ReserveCandidates

internal fun ReserveCandidates.diversityPreferenceFunction(): (ConnectionCandidate, List<ConnectionCandidate>) -> Int =
  ::diversityPreference
