/*
 * Exposes the service's reserveNetworkKey as a no-argument function that returns an optional
 * String.
 */
package com.pelvorix.vpn.core

internal fun ProxyVpnService.reserveNetworkKeyFunction(): () -> String? = ::reserveNetworkKey
