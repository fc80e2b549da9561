package com.pelvorix.vpn.core

/** Asks the connection checker for the external IPv4 address, given the expected addresses. */
internal suspend fun MelissaVpnService.fetchExternalAddress(expected: Set<String>): String? =
    checker.externalIpv4(expected)
