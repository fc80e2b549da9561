/*
 * Bundles a revision number with node and template lists and looks either up by id.
 */
package com.pelvorix.vpn.mesh

data class PublicCatalogueSnapshot(
    val revision: Int,
    val nodes: List<PublicCatalogueNode>,
    val templates: List<PublicRouteTemplate>
) {
    /**
     * Both lookups return null when an id is missing or shared by several entries.
     */
    fun node(id: String): PublicCatalogueNode? = nodes.singleOrNull { it.id == id }
    fun template(id: String): PublicRouteTemplate? = templates.singleOrNull { it.id == id }
}
