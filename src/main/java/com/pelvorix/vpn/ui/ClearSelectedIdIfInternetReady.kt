/*
 * Clears the selected id once the VPN status reports internet ready; otherwise the selection is
 * kept.
 */
package com.pelvorix.vpn.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.pelvorix.vpn.core.VpnStatus

private suspend fun clearSelectedIdIfInternetReady(status: State<VpnStatus>, selectedId: MutableState<String?>) {
    if (status.value.internetReady) selectedId.value = null
}
