/*
 * Holds a prepared profile string with its endpoint host, expiry and ServerConfig.
 */
package com.pelvorix.vpn.mesh

import com.pelvorix.vpn.data.model.ServerConfig

data class PreparedMeshConnection(val profile: String, val endpointHost: String, val expiresAt: Long, val server: ServerConfig)
