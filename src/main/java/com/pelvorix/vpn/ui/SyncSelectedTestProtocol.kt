package com.pelvorix.vpn.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.pelvorix.vpn.core.VpnStatus
import com.pelvorix.vpn.data.model.ProtocolType

/**
 * Once internet is ready, copies the active test protocol's name into the selection. A null active
 * protocol clears the selection, and before that point nothing changes.
 */
private suspend fun syncSelectedTestProtocol(status: State<VpnStatus>, activeTestProtocol: State<ProtocolType?>, selectedTestProtocol: MutableState<String?>) {
    val value = status.value
    if (value.internetReady) selectedTestProtocol.value = activeTestProtocol.value?.name
}
