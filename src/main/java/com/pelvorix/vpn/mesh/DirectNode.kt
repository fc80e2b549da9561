package com.pelvorix.vpn.mesh

/**
 * A direct-route node as the home screen lists it: its catalogue id and display name.
 */
data class DirectNode(val id: String, val name: String)
