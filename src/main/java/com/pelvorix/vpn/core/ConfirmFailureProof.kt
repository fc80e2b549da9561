package com.pelvorix.vpn.core

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The result comes straight from checker.externalIpv4, given the expected set.
 */
suspend fun MelissaVpnService.confirmFailureProof(
    expected: Set<String>
): String? = checker.externalIpv4(expected)

/** Looks up the external address within eight seconds and reports whether it is one of the expected ones. */
internal suspend fun confirmFailureProof(
    address: Ref.ObjectRef<String?>,
    expected: Set<String>,
    service: MelissaVpnService,
): Boolean {
    // On timeout the address becomes null, which a Set<String> never contains, so this returns
    // false.
    address.element = withTimeoutOrNull(8_000L) {
        service.checker.externalIpv4(expected)
    }
    return address.element in expected
}
