/*
 * Exposes the service's reserveCity as a function from a candidate to an optional String.
 */
package com.pelvorix.vpn.core

import com.pelvorix.vpn.connection.ConnectionCandidate

internal fun ProxyVpnService.reserveCityFunction(): (ConnectionCandidate) -> String? = ::reserveCity
