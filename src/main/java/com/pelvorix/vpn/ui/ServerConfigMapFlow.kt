/*
 * Wraps a flow of server config lists so that each collection goes through
 * ServerConfigMapCollector.
 */
package com.pelvorix.vpn.ui

import com.pelvorix.vpn.data.model.ServerConfig

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ServerConfigMapFlow(
    private val flow: Flow<List<ServerConfig>>,
) : Flow<List<ServerConfig>> {
    override suspend fun collect(collector: FlowCollector<List<ServerConfig>>) {
        // Each upstream value is cast to a list and forwarded to the caller's collector.
        flow.collect(ServerConfigMapCollector(collector))
    }
}
