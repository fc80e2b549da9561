package com.pelvorix.vpn.routing

/**
 * Android application selection.
 */
data class AppRoutingRules(val included: Set<String> = emptySet(), val excluded: Set<String> = emptySet())
