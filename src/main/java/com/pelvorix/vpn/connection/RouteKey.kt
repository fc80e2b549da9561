/*
 * Identifies a route; kind keeps direct, mesh and plain identifiers apart.
 */
package com.pelvorix.vpn.connection

internal data class RouteKey(val kind: Int, val entry: String, val relay: String? = null, val exit: String? = null)
