/*
 * Holds the split-tunnel choice and turns it into per-app rules for the VPN builder. It keeps both
 * app lists, so switching mode leaves the inactive list intact.
 */
package com.pelvorix.vpn.routing

data class SplitTunnelPolicy(
    val mode: AppRoutingMode = AppRoutingMode.ALL,
    val excludedApps: Set<String> = emptySet(),
    val includedApps: Set<String> = emptySet(),
    val bypassLan: Boolean = false
) {
    val selectedApps: Set<String>
        get() = when (mode) {
            AppRoutingMode.ALL -> emptySet()
            AppRoutingMode.EXCLUDE -> excludedApps
            AppRoutingMode.INCLUDE -> includedApps
        }

    /**
     * Replaces only the list for the current mode; in ALL mode the policy is returned unchanged.
     */
    fun select(packages: Set<String>): SplitTunnelPolicy = when (mode) {
        AppRoutingMode.ALL -> this
        AppRoutingMode.EXCLUDE -> copy(excludedApps = packages)
        AppRoutingMode.INCLUDE -> copy(includedApps = packages)
    }

    fun applications(
        ownPackage: String,
        protectUnresolvedIncludes: Boolean = false,
        installed: (String) -> Boolean
    ): AppRoutingRules {
        // The own package is dropped here and, in INCLUDE mode, added back, so the app itself
        // stays in the tunnel.
        val available = selectedApps.filterTo(mutableSetOf()) { it != ownPackage && installed(it) }
        return when (mode) {
            AppRoutingMode.ALL -> AppRoutingRules()
            AppRoutingMode.EXCLUDE -> AppRoutingRules(excluded = available)
            AppRoutingMode.INCLUDE -> {
                val included = available + ownPackage
                // If any chosen app did not resolve, empty rules are returned, which send every
                // app through the tunnel instead of a partial set.
                if (protectUnresolvedIncludes && !included.containsAll(includedApps)) {
                    AppRoutingRules()
                } else {
                    AppRoutingRules(included = included)
                }
            }
        }
    }
}
