/*
 * Modes for choosing which Android apps the tunnel covers.
 */
package com.pelvorix.vpn.routing

enum class AppRoutingMode {
    ALL,
    EXCLUDE,
    INCLUDE
}
