/*
 * Enables the power button except while disconnecting, when it needs either an active session or a
 * known route with no refresh running.
 */
package com.pelvorix.vpn.ui.screens

import com.pelvorix.vpn.core.VpnState

internal fun vpnPowerButtonEnabled(
    state: VpnState,
    active: Boolean,
    refreshing: Boolean,
    hasRoute: Boolean,
): Boolean = state != VpnState.DISCONNECTING && (active || (!refreshing && hasRoute))
