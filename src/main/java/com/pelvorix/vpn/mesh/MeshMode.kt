/*
 * Three operating modes, with no behaviour defined here.
 */
package com.pelvorix.vpn.mesh

enum class MeshMode {
    STANDARD,
    MESH,
    HIDDEN
}
