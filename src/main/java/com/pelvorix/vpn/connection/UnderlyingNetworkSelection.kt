/*
 * Keeps the routed network while it is still listed. Otherwise it prefers validated paths, then
 * Wi-Fi, and returns null for an empty list.
 */
package com.pelvorix.vpn.connection

object UnderlyingNetworkSelection {
    fun choose(paths: List<UnderlyingPath>, routedId: Long?): Long? =
        paths.firstOrNull { it.id == routedId }?.id
            ?: paths.maxWithOrNull(
                compareBy(
                    UnderlyingPath::validated,
                    UnderlyingPath::wifi
                )
            )?.id
}
