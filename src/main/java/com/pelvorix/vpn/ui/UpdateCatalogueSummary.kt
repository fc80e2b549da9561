/*
 * Stores a text summary of the loaded server catalogue on the activity. It counts profiles and
 * mesh pairs and lists distinct sorted hosts and nodes, and it does nothing until servers load.
 */
package com.pelvorix.vpn.ui

import androidx.compose.runtime.State

import com.pelvorix.vpn.data.model.ServerConfig
import com.pelvorix.vpn.mesh.MeshPairCatalogue

private suspend fun updateCatalogueSummary(activity: MainActivity, servers: State<List<ServerConfig>?>) {
    val s = servers.value ?: return
    // Profiles without a mesh pair are dropped, so base plus hidden can be lower than the profile
    // count.
    val pairs = s.mapNotNull { MeshPairCatalogue.pair(it) }
    activity.catalogueSummary = mapOf(
        "meshCatalogueProfiles" to s.size.toString(),
        "meshCatalogueBase" to pairs.count { it.relay == null }.toString(),
        "meshCatalogueHidden" to pairs.count { it.relay != null }.toString(),
        "meshCatalogueHosts" to s.map { it.host }.distinct().sorted().joinToString(","),
        "meshCatalogueNodes" to pairs.flatMap { item -> listOfNotNull(item.entry, item.relay, item.exit) }.distinct().sorted().joinToString(","),
    )
}
