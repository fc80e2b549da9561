/*
 * Pure disclosure rules: only store distribution blocks starting without acceptance.
 */
package com.pelvorix.vpn.connection

object VpnDisclosurePolicy {
    const val STORE_ACCEPTANCE_KEY = "store_vpn_disclosure_accepted"

    fun mayStartVpn(
        storeDistribution: Boolean,
        accepted: Boolean
    ): Boolean = !storeDistribution || accepted

    /**
     * Prompts when not accepted and the build is either store-distributed or no connection was
     * requested.
     */
    fun needsPrompt(
        storeDistribution: Boolean,
        connectionRequested: Boolean,
        promptAccepted: Boolean
    ): Boolean =
        !promptAccepted && (storeDistribution || !connectionRequested)
}
