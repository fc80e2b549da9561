/*
 * Holds one mesh node's identity, roles, port, address pool, key, coordination URL, CA
 * fingerprint, peer and relay limits, and signature.
 */
package com.pelvorix.vpn.mesh

data class NodeProfile(
    val version: Int,
    val nodeId: String,
    val region: String,
    val roles: Set<MeshRole>,
    val listenPort: Int,
    val addressPool: String,
    val publicKey: String,
    val coordinationUrl: String,
    val caFingerprint: String,
    val maxPeers: Int,
    val maxRelayMbps: Int,
    val healthIntervalSeconds: Int,
    val signature: String
)
