/*
 * Describes one protocol setup by its type, port and enabled flag, plus optional fields for keys,
 * address, DNS, raw config text, and mesh or direct node ids and names.
 */
package com.pelvorix.vpn.data.model

data class ProtocolConfig(
    val type: ProtocolType,
    val port: Int,
    val enabled: Boolean,
    val privateKey: String? = null,
    val serverPublicKey: String? = null,
    val presharedKey: String? = null,
    val address: String? = null,
    val dns: String? = null,
    val ovpnConfig: String? = null,
    val configJson: String? = null,
    val meshEntryId: String? = null,
    val meshExitId: String? = null,
    val meshEntryName: String? = null,
    val meshExitName: String? = null,
    val meshRelayId: String? = null,
    val meshRelayName: String? = null,
    val directNodeId: String? = null,
    val directNodeName: String? = null
)
