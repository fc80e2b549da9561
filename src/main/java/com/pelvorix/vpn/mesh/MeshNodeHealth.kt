/*
 * One node's roles and measured health, which MeshNodeSelector filters and scores.
 */
package com.pelvorix.vpn.mesh

data class MeshNodeHealth(
    val id: String,
    val roles: Set<MeshRole>,
    val latencyMs: Int?,
    val packetLossPercent: Int,
    val loadPercent: Int,
    val available: Boolean = true,
    val cpuCores: Int = 1,
    val ramMb: Int = 1024
)
