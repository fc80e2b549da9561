/*
 * Holds counts of updated and failed refreshes, plus optional error messages.
 */
package com.pelvorix.vpn.access

data class AccessRefreshResult(
    val updated: Int,
    val failed: Int,
    val errors: List<String> = emptyList()
)
