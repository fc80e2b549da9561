/*
 * Bundles a versioned, expiring set of coordination nodes with a signature string.
 */
package com.pelvorix.vpn.mesh

data class CoordinationNodeList(
    val version: Int,
    val expiresAtEpochSeconds: Long,
    val nodes: List<CoordinationNode>,
    val signature: String
)
