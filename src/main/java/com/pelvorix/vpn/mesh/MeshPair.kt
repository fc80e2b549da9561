/*
 * Entry and exit identifiers with display names, plus an optional relay.
 */
package com.pelvorix.vpn.mesh

data class MeshPair(
    val entry: String,
    val exit: String,
    val entryName: String,
    val exitName: String,
    val relay: String? = null,
    val relayName: String? = null
)
