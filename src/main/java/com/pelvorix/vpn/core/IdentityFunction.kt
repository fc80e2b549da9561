/*
 * Exposes the identity member as a function value that maps each candidate to a String.
 */
package com.pelvorix.vpn.core

import com.pelvorix.vpn.connection.ConnectionCandidate
import com.pelvorix.vpn.connection.ReserveCandidates

internal fun ReserveCandidates.identityFunction(): (ConnectionCandidate) -> String = ::identity
