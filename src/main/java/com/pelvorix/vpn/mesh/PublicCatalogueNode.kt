/*
 * Holds one catalogue node: id, name, provider, longitude-then-latitude coordinates, and string
 * lists of aliases, roles and templates.
 */
package com.pelvorix.vpn.mesh

data class PublicCatalogueNode(
    val id: String,
    val name: String,
    val provider: String,
    val longitude: Double,
    val latitude: Double,
    val aliases: List<String>,
    val roles: List<String>,
    val templates: List<String>
)
