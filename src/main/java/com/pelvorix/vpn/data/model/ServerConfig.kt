/*
 * One server's identity, host, priority, protocols, raw config text and SSH port.
 */
package com.pelvorix.vpn.data.model

data class ServerConfig(
    val id: String,
    val name: String,
    val host: String,
    val priority: Int,
    val protocols: List<ProtocolConfig>,
    val configText: String = "",
    val sshPort: Int = 22,
)
