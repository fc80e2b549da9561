/*
 * Keeps server profiles encrypted in the database and returns them as decoded ServerConfig lists,
 * caching the last decoded catalogue as a snapshot. Reads check the volatile snapshot first and
 * otherwise go through decodeIds. decodeIds hashes every stored row under the decoding mutex and
 * reuses the snapshot only while that hash is unchanged. saveServer, deleteServer and
 * migrateLegacySecrets run under the writes mutex, and the first two end by clearing all snapshot
 * state. toModel decrypts one row through a per-row memory cache.
 */
package com.pelvorix.vpn.data.repository

import com.google.gson.Gson
import com.pelvorix.vpn.data.local.ServerDao
import com.pelvorix.vpn.data.local.ServerEntity
import com.pelvorix.vpn.data.model.ProtocolConfig
import com.pelvorix.vpn.data.model.ServerConfig
import com.pelvorix.vpn.data.model.ServerNames
import com.pelvorix.vpn.data.model.withDisplayNames
import com.pelvorix.vpn.mesh.NodeAddresses
import com.pelvorix.vpn.storage.ProfileCipher
import java.nio.ByteBuffer
import java.security.MessageDigest
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class ServerRepository @Inject constructor(
    internal val dao: ServerDao,
    internal val gson: Gson,
    internal val cipher: ProfileCipher
) {
    /**
     * Serialises saveServer, deleteServer and migrateLegacySecrets. The first two then take the
     * decoding lock inside it, so the lock order is writes before decoding.
     */
    internal val writes = Mutex()
    internal val decoding = Mutex()
    /**
     * When this equals the current id list, decodeIds returns the snapshot without hashing. Only
     * invalidateSnapshot writes it here, and it sets it to null.
     */
    internal var seededIds: List<Long>? = null
    /**
     * SHA-256 of the rows that produced snapshotProfiles. A null value forces the next decodeIds
     * to decode again.
     */
    internal var snapshotFingerprint: List<Byte>? = null
    /**
     * Volatile because getServers and getConnectionServer read it without taking the decoding
     * lock.
     */
    @Volatile internal var snapshotProfiles: List<ServerConfig>? = null
    @Volatile private var migrationComplete = false
    /**
     * Progress label set during migration, such as "migrate:256/900" and then "migrated:12". Only
     * this class can assign it.
     */
    @Volatile var catalogueWriteStage: String = "idle"
        internal set
    /**
     * Any non-null value is emitted straight to observeServers collectors. Invalidation resets it
     * to null, which the filter drops.
     */
    internal val preparedCatalogues = MutableStateFlow<List<ServerConfig>?>(null)
    internal val decodedProfiles = ProfileMemoryCache<ServerEntity, ServerConfig>(
        // Rough in-memory size estimate: two bytes per char plus fixed per-object overhead.
        weightOf = { row, profile ->
            val sourceChars = row.protocolsJson.length.toLong() + row.configText.length + profile.configText.length
            val protocolBytes = profile.protocols.sumOf {
                ((it.configJson?.length ?: 0).toLong() + (it.privateKey?.length ?: 0) + (it.ovpnConfig?.length ?: 0)) * 2L + 256L
            }
            sourceChars * 2L + 512L + protocolBytes
        }
    )

    /**
     * Holding the decoding lock makes invalidation wait for any running decodeIds, so a decode
     * that read old rows cannot publish its snapshot after this clears it.
     */
    private suspend fun invalidateSnapshot() = decoding.withLock {
        snapshotProfiles = null
        snapshotFingerprint = null
        seededIds = null
        decodedProfiles.clear()
        preparedCatalogues.value = null
    }

    fun observeServers(): Flow<List<ServerConfig>> =
        merge(
            preparedCatalogues.filterNotNull(),
            flow {
            // Each collector gets its own first flag, so each sees the preview and the migration
            // once, before its first decoded list.
            dao.observeIds().collect(ServerListCollector(Ref.BooleanRef().apply { element = true }, this, this@ServerRepository))
        }).flowOn(Dispatchers.IO)

    /**
     * A cached snapshot is returned without running migration. Only a cache miss migrates and then
     * decodes.
     */
    suspend fun getServers(): List<ServerConfig> = withContext(Dispatchers.IO) {
        snapshotProfiles?.let { return@withContext it }
        migrateLegacySecrets()
        decodeIds(dao.ids())
    }

    suspend fun getServer(id: Long): ServerConfig? = withContext(Dispatchers.IO) {
        migrateLegacySecrets()
        dao.find(id)?.let(::toModel)
    }

    suspend fun getConnectionServer(id: Long): ServerConfig? = withContext(Dispatchers.IO) {
        // Skips migration. It matches the snapshot by the string form of the id before falling
        // back to one row.
        snapshotProfiles?.firstOrNull { it.id == id.toString() }?.let { return@withContext it }
        dao.find(id)?.let(::toModel)
    }

    internal suspend fun decodeIds(requestedIds: List<Long>): List<ServerConfig> = decoding.withLock {
        val ids = dao.ids()
        snapshotProfiles?.takeIf { seededIds == ids }?.let { return@withLock it }
        // The cached snapshot is reused only while the stored rows hash to the same fingerprint.
        val digest = MessageDigest.getInstance("SHA-256")
        ids.chunked(128).forEach { chunk ->
            dao.findIds(chunk).forEach { entity ->
                listOf(
                    entity.id.toString(),
                    entity.name,
                    entity.host,
                    entity.port.toString(),
                    entity.priority.toString(),
                    entity.catalogueScope,
                    entity.protocolsJson,
                    entity.configText
                ).forEach { value ->
                    val bytes = value.toByteArray(Charsets.UTF_8)
                    // A length prefix keeps field boundaries in the hash. For example, "ab"
                    // followed by "c" hashes differently from "a" followed by "bc".
                    digest.update(ByteBuffer.allocate(Int.SIZE_BYTES).putInt(bytes.size).array())
                    digest.update(bytes)
                }
            }
        }
        val fingerprint = digest.digest().toList()
        snapshotProfiles?.takeIf { snapshotFingerprint == fingerprint }?.let { return@withLock it }
        // A mismatch drops the old snapshot and per-row cache before decoding, so no stale profile
        // survives.
        snapshotFingerprint = null
        snapshotProfiles = null
        decodedProfiles.clear()
        val decoded = ArrayList<ServerConfig>(ids.size)
        ids.chunked(128).forEach { chunk ->
            decoded += dao.findIds(chunk).map(::toModel)
            // Clearing after each chunk keeps the memory cache from holding the whole catalogue.
            // The decoded list keeps the results.
            decodedProfiles.clear()
        }
        snapshotFingerprint = fingerprint
        snapshotProfiles = decoded
        decoded
    }

    fun releaseDecodedCache() {
        decodedProfiles.clear()
    }

    suspend fun saveServer(config: ServerConfig): Long = withContext(Dispatchers.IO) {
        writes.withLock {
            // A blank id means a new row stored with id 0. A non-blank id must parse to a positive
            // Long, so "0" or "abc" throws IllegalArgumentException.
            if (config.id.isNotBlank()) require(config.id.toLongOrNull()?.let { it > 0 } == true) { "Некорректный идентификатор сервера" }
            val id = config.id.toLongOrNull() ?: 0L
            val existing = config.id.toLongOrNull()?.let { dao.find(it) }
            val reconciled = config.withDisplayNames()
            // If the name is blank or just the host, the existing stored name is kept when it is a
            // real name. Otherwise a name is allocated from the stored names. Any other name is
            // trimmed and cut to 100 characters.
            val managedName = when {
                reconciled.name.isBlank() || reconciled.name == config.host -> {
                    existing?.name?.takeIf { it.isNotBlank() && it != existing.host } ?: ServerNames.allocate(dao.names())
                }
                else -> reconciled.name.trim().take(100)
            }
            // Protocols are stored as encrypted JSON and the config text is encrypted, with scope
            // "manual". The upsert result is returned after the snapshot is invalidated.
            dao.upsert(ServerEntity(id, managedName, config.host, config.sshPort, config.priority, cipher.encrypt(gson.toJson(reconciled.protocols)), cipher.encrypt(config.configText), "manual")).also { invalidateSnapshot() }
        }
    }

    suspend fun syncIsolatedMesh(
        profiles: List<ServerConfig>,
        progress: (String) -> Unit = {},
        replaceMissing: Boolean = true,
        mergeProtocolTypes: Boolean = false
    ) = withContext(Dispatchers.IO) {
        syncIsolatedMeshSteps(progress, profiles, replaceMissing, mergeProtocolTypes)
    }

    suspend fun deleteServer(id: String) = writes.withLock {
        // A non-numeric id throws before anything is deleted.
        dao.delete(id.toLongOrNull() ?: throw IllegalArgumentException("Некорректный идентификатор сервера"))
        invalidateSnapshot()
    }

    /**
     * Reads the count directly, without switching dispatcher or running migration.
     */
    suspend fun hasServers(): Boolean = dao.count() > 0

    internal suspend fun migrateLegacySecrets() = writes.withLock {
        if (migrationComplete) return@withLock
        val ids = dao.ids()
        val usedNames = dao.names().toMutableList()
        val migrated = mutableListOf<ServerEntity>()
        // batch * 128 is the number of ids covered by earlier batches. For example, batch 2
        // reports "migrate:256/total".
        ids.chunked(128).forEachIndexed { batch, chunk ->
            dao.findIds(chunk).forEach { entity ->
                val assignedName = (entity.name.isBlank() || entity.name == entity.host).let { needsName ->
                    if (needsName) ServerNames.allocate(usedNames).also(usedNames::add) else entity.name
                }
                // Values the cipher flags are decrypted and re-encrypted so they are rewritten in
                // its current format. Unflagged values are kept unchanged.
                val configMigration = cipher.needsMigration(entity.configText)
                val protocolMigration = cipher.needsMigration(entity.protocolsJson)
                val nameMigration = entity.name.isBlank() || entity.name == entity.host
                if (configMigration || protocolMigration || nameMigration) {
                    catalogueWriteStage = "migrate:${batch * 128}/${ids.size}"
                    migrated += entity.copy(
                        name = assignedName,
                        configText = if (configMigration) cipher.encrypt(cipher.decrypt(entity.configText)) else entity.configText,
                        protocolsJson = if (protocolMigration) cipher.encrypt(cipher.decrypt(entity.protocolsJson)) else entity.protocolsJson
                    )
                }
            }
        }
        if (migrated.isNotEmpty()) {
            // All changed rows are written in one call, with an empty second list.
            dao.replaceCatalogue(migrated, emptyList())
            catalogueWriteStage = "migrated:${migrated.size}"
        }
        // Set even when nothing needed migration, so later calls return at once for the life of
        // this instance.
        migrationComplete = true
    }

    internal fun toModel(entity: ServerEntity): ServerConfig = decodedProfiles.getOrCreate(entity) {
        // Blank protocol JSON, or JSON that Gson parses to null, yields an empty protocol list.
        val protocolJson = cipher.decrypt(entity.protocolsJson)
        NodeAddresses.profile(ServerConfig(entity.id.toString(), entity.name, entity.host, entity.priority, if (protocolJson.isBlank()) emptyList() else gson.fromJson<List<ProtocolConfig>>(protocolJson, protocolListType) ?: emptyList(), cipher.decrypt(entity.configText), entity.port)).withDisplayNames()
    }
}
