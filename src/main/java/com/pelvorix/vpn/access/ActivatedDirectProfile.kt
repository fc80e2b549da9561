/*
 * Bundles a ServerConfig with a node id string and a generation number.
 */
package com.pelvorix.vpn.access

import com.pelvorix.vpn.data.model.ServerConfig

data class ActivatedDirectProfile(
    val profile: ServerConfig,
    val nodeId: String,
    val generation: Long
)
