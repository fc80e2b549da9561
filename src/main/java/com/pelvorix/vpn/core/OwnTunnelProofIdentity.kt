/*
 * Tunnel candidate, network and proof revision, compared field by field through data-class
 * equality.
 */
package com.pelvorix.vpn.core

data class OwnTunnelProofIdentity(
    val candidate: String?,
    val network: String?,
    val revision: Long,
)
