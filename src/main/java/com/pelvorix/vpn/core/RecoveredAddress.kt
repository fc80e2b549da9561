/*
 * Asks wholeTunnelProbe for an IPv4 address matching the expected set, and returns its nullable
 * result unchanged.
 */
package com.pelvorix.vpn.core

internal suspend fun ProxyVpnService.recoveredAddress(expected: Set<String>): String? =
  wholeTunnelProbe.ipv4(expected)
