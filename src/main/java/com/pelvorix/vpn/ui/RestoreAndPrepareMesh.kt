/*
 * Runs startup steps after the server list loads. It refreshes if due, restarts a previously
 * requested VPN connection through the service's restore action, and prepares mesh access. Both
 * the restore and the preparation need a loaded list with no load error.
 */
package com.pelvorix.vpn.ui

import android.content.Intent

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat

import com.pelvorix.vpn.connection.VpnDisclosureConsent
import com.pelvorix.vpn.core.MelissaVpnService
import com.pelvorix.vpn.core.VpnState
import com.pelvorix.vpn.data.model.ServerConfig
import com.pelvorix.vpn.ui.screens.MeshAccessViewModel

private suspend fun restoreAndPrepareMesh(activity: MainActivity, meshModel: MeshAccessViewModel, hasUsableProfiles: Boolean, servers: State<List<ServerConfig>?>, loadError: MutableState<Boolean>, refreshIfDue: () -> Unit) {
    refreshIfDue()
    // Restore a previously requested connection only once per activity
    if (servers.value != null && !loadError.value && !activity.restoreAttempted) {
        // The flag is set before the checks, so a restore that fails them also uses up the single
        // attempt.
        activity.restoreAttempted = true
        // The restore needs a saved request, consent to start the VPN and a disconnected state.
        if (activity.preferences.connectionRequested() && VpnDisclosureConsent.mayStartVpn(activity) &&
            activity.vpnManager.status.value.state == VpnState.DISCONNECTED) {
            ContextCompat.startForegroundService(activity, Intent(activity, MelissaVpnService::class.java).setAction("com.pelvorix.vpn.RESTORE"))
        }
    }
    if (servers.value != null && !loadError.value) meshModel.prepareIfMissing(hasUsableProfiles)
}
