/*
 * Wraps a server list together with its fallback strategy.
 */
package com.pelvorix.vpn.data.model

data class ServerListResponse(
    val servers: List<ServerConfig>,
    val fallbackStrategy: FallbackStrategy,
)
