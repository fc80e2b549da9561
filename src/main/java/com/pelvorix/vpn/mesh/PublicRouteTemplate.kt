/*
 * Holds one route template's id, protocol, port, network, security and mode values.
 */
package com.pelvorix.vpn.mesh

data class PublicRouteTemplate(
    val id: String,
    val protocol: String,
    val port: Int,
    val network: String,
    val security: String,
    val mode: String
)
