/*
 * Accepts a probed exit address only when no check is running, before equals after with candidate
 * and network set, and the address is expected.
 */
package com.pelvorix.vpn.core

object OwnTunnelProof {
    fun accepts(
        before: OwnTunnelProofIdentity,
        after: OwnTunnelProofIdentity,
        checking: Boolean,
        address: String?,
        expected: Set<String>,
    ): Boolean = !checking &&
        before.candidate != null &&
        before.network != null &&
        before == after &&
        address != null &&
        address in expected
}
