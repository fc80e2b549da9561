package com.pelvorix.vpn.connection

/** Prefers the active handle when it is owned, otherwise the highest owned handle. */
object OwnVpnNetworkSelection {
    /**
     * Null only when no handles are owned.
     */
    fun choose(ownedHandles: List<Long>, activeHandle: Long?): Long? =
        activeHandle?.takeIf(ownedHandles::contains) ?: ownedHandles.maxOrNull()
}
