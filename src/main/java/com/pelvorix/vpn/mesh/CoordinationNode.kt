/*
 * Holds one coordination node's endpoint, region, roles and its latency, load and loss metrics.
 */
package com.pelvorix.vpn.mesh

data class CoordinationNode(
    val id: String,
    val region: String,
    val roles: Set<MeshRole>,
    val endpoint: String,
    val latencyHintMs: Int?,
    val loadPercent: Int,
    val packetLossPercent: Int
)
