/*
 * Starts a pending direct VPN connection once the access check allows it. A busy check leaves the
 * request pending, and an access error cancels it. Otherwise the activity prepares the VPN for the
 * first matching direct profile, passing the profile id and a direct-connect action.
 */
package com.pelvorix.vpn.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.pelvorix.vpn.data.model.ServerConfig
import com.pelvorix.vpn.mesh.DirectCatalogue
import com.pelvorix.vpn.ui.screens.ClientAccessState

internal suspend fun activateAndConnect(activity: MainActivity, connectAfterActivation: MutableState<Boolean>, foregroundAccessState: State<ClientAccessState>, servers: State<List<ServerConfig>?>, activationNode: MutableState<String?>) {
    // The flag is left set while busy, so a later call can still act on it.
    if (!connectAfterActivation.value || foregroundAccessState.value.busy) return
    if (foregroundAccessState.value.error != null) {
        connectAfterActivation.value = false
        return
    }
    val list = servers.value ?: emptyList()
    val requestedNode = activationNode.value
    // First direct profile, restricted to the requested node when one is set
    val profile = list.firstOrNull { profile ->
        val descriptor = DirectCatalogue.node(profile)
        descriptor != null && (requestedNode == null || descriptor.id == requestedNode)
    } ?: return
    // The flag is cleared only after a profile is found, so with no match the request stays
    // pending.
    connectAfterActivation.value = false
    activity.prepareVpn(profile.id.toLong(), "com.pelvorix.vpn.CONNECT_DIRECT")
}
