package com.pelvorix.vpn.connection

/**
 * Only the exact reason "vpn_revoked" counts as revocation. Null and other reasons do not.
 */
object VpnRecoveryPolicy {
    /** Grace period for ambiguous failures. */
    const val AMBIGUOUS_FAILURE_GRACE_MILLIS = 30_000L

    /** Stops when the stop reason is a revoked VPN. */
    fun stopAfterRevocation(reason: String?): Boolean = reason == "vpn_revoked"

    /**
     * Keeps the guard only while it is configured and a connection is requested.
     */
    fun retainGuard(
        configured: Boolean,
        connectionRequested: Boolean
    ): Boolean = configured && connectionRequested
}
