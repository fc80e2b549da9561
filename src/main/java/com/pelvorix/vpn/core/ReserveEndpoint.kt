/*
 * Pairs a port number with a password for a reserve endpoint.
 */
package com.pelvorix.vpn.core

data class ReserveEndpoint(val port: Int, val password: String)
