package com.pelvorix.vpn.core

/**
 * The result comes straight from checker.externalIpv4, given the expected set.
 */
suspend fun MelissaVpnService.confirmFailureProof(
    expected: Set<String>
): String = checker.externalIpv4(expected)
