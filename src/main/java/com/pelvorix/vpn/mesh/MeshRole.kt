/*
 * Roles a node can fill in a mesh chain.
 */
package com.pelvorix.vpn.mesh

enum class MeshRole { ENTRY, RELAY, EXIT }
