/*
 * Records a server load failure on the activity by exception class name and sets the load-error
 * flag.
 */
package com.pelvorix.vpn.ui

import androidx.compose.runtime.MutableState

import com.pelvorix.vpn.data.model.ServerConfig

private suspend fun handleServerLoadFailure(activity: MainActivity, loadError: MutableState<Boolean>, e: Throwable, collector: kotlinx.coroutines.flow.FlowCollector<List<ServerConfig>>) {
    activity.catalogueLoadFailure = e::class.java.name
    loadError.value = true
    // The empty list still gives collectors a value.
    collector.emit(emptyList())
}
