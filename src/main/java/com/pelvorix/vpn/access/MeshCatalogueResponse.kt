/*
 * Holds one parsed mesh catalogue reply. Its lists are nullable, and unavailableNodes is null when
 * not given.
 */
package com.pelvorix.vpn.access

import com.pelvorix.vpn.data.model.ServerConfig
import com.pelvorix.vpn.mesh.MeshAccessCoordinator

data class MeshCatalogueResponse(
    val version: Int,
    val clientPublicKey: String?,
    val guest: Boolean,
    val profiles: List<ServerConfig>?,
    val nodes: List<MeshAccessCoordinator.Companion.CatalogueNode>?,
    val unavailableNodes: List<String>? = null
)
