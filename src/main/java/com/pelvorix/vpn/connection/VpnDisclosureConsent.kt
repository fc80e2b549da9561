/*
 * Reads the stored disclosure acceptance from private preferences and asks the policy, always
 * treating the build as store-distributed.
 */
package com.pelvorix.vpn.connection

import android.content.Context

object VpnDisclosureConsent {
    fun mayStartVpn(context: Context): Boolean {
        val accepted = context.getSharedPreferences(
            "permission_prompts", Context.MODE_PRIVATE
        ).getBoolean(VpnDisclosurePolicy.STORE_ACCEPTANCE_KEY, false)
        return VpnDisclosurePolicy.mayStartVpn(true, accepted)
    }
}
