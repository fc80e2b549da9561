/*
 * Turns each emitted list of server ids into decoded servers for the downstream collector. A
 * shared first flag makes the preview emission and the legacy-secret migration happen once, ahead
 * of the first decoded list.
 */
package com.pelvorix.vpn.data.repository

import com.pelvorix.vpn.data.model.ServerConfig
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/** On the first id list, emits a preview and migrates legacy secrets; then emits the decoded servers. */
internal class ServerListCollector(
    private val first: Ref.BooleanRef,
    private val downstream: kotlinx.coroutines.flow.FlowCollector<List<ServerConfig>>,
    private val repository: ServerRepository,
) : kotlinx.coroutines.flow.FlowCollector<List<Long>> {
    override suspend fun emit(value: List<Long>) {
        if (first.element) {
            // Cleared before the suspending calls, so later id lists skip this block.
            first.element = false
            downstream.emit(
                repository.snapshotProfiles
                    ?: repository.dao.previewRows().map(repository::toModel),
            )
            repository.migrateLegacySecrets()
        }
        downstream.emit(repository.decodeIds(value))
    }
}
