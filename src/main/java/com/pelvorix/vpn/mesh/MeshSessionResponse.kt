/*
 * Holds one mesh session's entry and exit, assigned address, expiry and challenge, plus optional
 * entry endpoint and key, transport and protocol configs.
 */
package com.pelvorix.vpn.mesh

import com.pelvorix.vpn.data.model.ProtocolConfig

data class MeshSessionResponse(
    val version: Int,
    val expiresAt: Long,
    val entry: String,
    val exit: String,
    val assignedAddress: String,
    val challenge: String,
    val entryEndpoint: String? = null,
    val entryPublicKey: String? = null,
    val transport: String? = null,
    val headerProtectionKey: String? = null,
    val protocols: List<ProtocolConfig>? = null,
)
