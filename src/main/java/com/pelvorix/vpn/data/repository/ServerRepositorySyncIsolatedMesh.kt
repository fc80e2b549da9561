/*
 * Merges a list of mesh-pair or direct-node profiles into the stored server catalogue under the
 * "isolated-mesh" scope. It holds the writes lock for the whole run and the decoding lock only for
 * the commit. Stored rows are read, decoded and grouped by route key, so each incoming profile
 * reuses at most one stored row with the same route, optionally merging protocols by type. Only
 * changed rows are re-encrypted and written, and with replaceMissing, unmatched isolated-mesh rows
 * are deleted. After the commit, the in-memory snapshot is rebuilt, sorted by id and emitted,
 * while catalogueWriteStage and progress report each phase.
 */
package com.pelvorix.vpn.data.repository

import com.pelvorix.vpn.data.local.ServerEntity
import com.pelvorix.vpn.data.model.ServerConfig
import com.pelvorix.vpn.data.model.withDisplayNames
import com.pelvorix.vpn.mesh.DirectCatalogue
import com.pelvorix.vpn.mesh.MeshPairCatalogue
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.coroutineContext

internal suspend fun ServerRepository.syncIsolatedMeshSteps(
    progress: (String) -> Unit,
    profiles: List<ServerConfig>,
    replaceMissing: Boolean,
    mergeProtocolTypes: Boolean,
) {
    coroutineContext.ensureActive()
    progress("Читаем сохранённые маршруты…")
    // The stage is set before waiting for the lock, so observers can tell a blocked call from one
    // that is reading.
    catalogueWriteStage = "waiting"
    writes.withLock {
        catalogueWriteStage = "read"
        val ids = dao.ids()
        val retained = LinkedHashSet<Long>()
        // Rows are read in chunks with their payloads blanked; only rows needing no cipher migration count as retained.
        val current = ids.chunked(128).flatMap { chunk ->
            dao.findIds(chunk).map { entity ->
                val raw = entity.copy(configText = "", protocolsJson = "")
                when {
                    !cipher.needsMigration(entity.configText) && !cipher.needsMigration(entity.protocolsJson) -> {
                        retained += entity.id
                        raw
                    }
                    else -> raw
                }
            }
        }
        catalogueWriteStage = "decode:${current.size}"
        val currentConfigs = decodeIds(ids).associateBy { it.id.toLong() }

        val sameRouteEntries = LinkedHashSet<Long>()
        // Only unscoped or isolated-mesh rows can be matched. Each route maps to a queue, so
        // duplicate routes take distinct rows in order. For example, two stored rows and three
        // imported profiles with one route give two reused ids and one new row.
        val currentByRoute = current.filter { entity ->
            entity.catalogueScope == "" || entity.catalogueScope == "isolated-mesh"
        }.groupBy { entity -> currentConfigs.getValue(entity.id).routeKey() }
            .mapValues { entry -> ArrayDeque(entry.value) }
        val processed = ArrayList<ServerConfig>(profiles.size)
        val writeIndices = ArrayList<Int>()
        val writes = ArrayList<ServerEntity>()
        profiles.forEachIndexed { index, config ->
            if (index % 256 == 0) {
                coroutineContext.ensureActive()
                catalogueWriteStage = "encrypt:$index/${profiles.size}"
                progress("Подготавливаем маршруты: $index из ${profiles.size}")
            }
            // Every profile must resolve to a mesh pair or direct node; otherwise require throws
            // before anything is written, because the commit comes after this loop.
            require(MeshPairCatalogue.pair(config) != null || DirectCatalogue.node(config) != null)
            val matchingEntity = currentByRoute[config.routeKey()]?.removeFirstOrNull()
            matchingEntity?.let { entity -> sameRouteEntries += entity.id }
            val matchingConfig = matchingEntity?.let { currentConfigs.getValue(it.id) }
            // Stored protocol types keep their order, with imported entries replacing those of the
            // same type and new types appended. Stored A,B plus imported B',C gives A,B',C. The
            // require below rejects duplicate imported types.
            val protocols = if (mergeProtocolTypes && matchingConfig != null) {
                val currentProtocols = matchingConfig.protocols
                val imported = config.protocols.associateBy { it.type }
                require(imported.size == config.protocols.size)
                currentProtocols.map { current -> imported.getOrElse(current.type) { current } } +
                    config.protocols.filter { imported -> currentProtocols.none { it.type == imported.type } }
            } else {
                config.protocols
            }
            val protected = config.copy(protocols = protocols).withDisplayNames()
            // New profiles carry an empty id until the commit supplies one.
            val preparedId = matchingEntity?.id?.toString().orEmpty()
            val prepared = protected.copy(id = preparedId)
            processed += prepared
            // Rows already stored in this scope with identical content are not rewritten.
            val unchanged = matchingEntity != null &&
                matchingEntity.catalogueScope == "isolated-mesh" &&
                matchingEntity.id in retained &&
                currentConfigs.getValue(matchingEntity.id) == prepared.copy(id = matchingEntity.id.toString())
            // Rows with an empty scope, rows needing cipher migration, and rows whose decoded
            // config differs are all rewritten.
            if (!unchanged) {
                writeIndices += index
                writes += ServerEntity(
                    matchingEntity?.id ?: 0,
                    prepared.name,
                    config.host,
                    config.sshPort,
                    config.priority,
                    cipher.encrypt(gson.toJson(protected.protocols)),
                    cipher.encrypt(config.configText),
                    "isolated-mesh",
                )
            }
        }
        // Unscoped rows are never deleted here, only isolated-mesh rows that no profile matched.
        val delete = if (replaceMissing) {
            current.filter { entity ->
                entity.catalogueScope == "isolated-mesh" && entity.id !in sameRouteEntries
            }.map { it.id }
        } else emptyList()
        catalogueWriteStage = "commit"
        progress("Сохраняем маршруты…")
        // Cancellation is checked before and after waiting for the decoding lock, so a cancelled
        // call does not commit.
        coroutineContext.ensureActive()
        decoding.withLock {
            coroutineContext.ensureActive()
            val insertedIds = if (writes.isEmpty() && delete.isEmpty()) {
                emptyList()
            } else {
                dao.replaceCatalogue(writes, delete)
            }
            // The ids returned by replaceCatalogue are paired with writeIndices in order; zip
            // stops at the shorter list.
            writeIndices.zip(insertedIds).forEach { (index, id) ->
                processed[index] = processed[index].copy(id = id.toString())
            }
            // The snapshot keeps stored configs that were neither reused nor deleted, adds the
            // processed ones, and sorts all by numeric id.
            val removed = processed.map { it.id.toLong() }.toSet() + delete
            val nonMatching = currentConfigs.values.filterNot { it.id.toLong() in removed }
            val final = (nonMatching + processed).sortedBy { it.id.toLong() }
            snapshotProfiles = final
            snapshotFingerprint = null
            seededIds = final.map { it.id.toLong() }
            decodedProfiles.clear()
            preparedCatalogues.emit(final)
        }
        catalogueWriteStage = "ready:${profiles.size}"
        progress("Маршруты готовы: ${profiles.size}")
    }
}

/**
 * A direct node takes precedence over a mesh pair. Stored rows that resolve to neither get a null
 * key, which no incoming profile can match.
 */
private fun ServerConfig.routeKey(): List<String?>? = DirectCatalogue.node(this)
    ?.let { node -> listOf("direct", host, node.id) }
    ?: MeshPairCatalogue.pair(this)?.let { pair -> listOf("mesh", host, pair.entry, pair.relay, pair.exit) }
