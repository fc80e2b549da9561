package com.pelvorix.vpn.ui

import com.pelvorix.vpn.data.model.ServerConfig

import kotlinx.coroutines.flow.FlowCollector

/*
 * Forwards each upstream value downstream as a list of server configs.
 */
class ServerConfigMapCollector(
    private val collector: FlowCollector<List<ServerConfig>>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Generics are erased, so only the list itself is checked; null or non-list values throw.
        @Suppress("UNCHECKED_CAST")
        collector.emit(value as List<ServerConfig>)
    }
}
