package com.pelvorix.vpn.access

import com.google.gson.Gson
import com.pelvorix.vpn.connection.ConnectionCandidate
import com.pelvorix.vpn.core.VpnConnectionManager
import com.pelvorix.vpn.core.XrayConfiguration
import com.pelvorix.vpn.data.model.ProtocolConfig
import com.pelvorix.vpn.data.model.ProtocolType
import com.pelvorix.vpn.data.model.ServerConfig
import com.pelvorix.vpn.data.model.ServerNames
import com.pelvorix.vpn.data.repository.ServerRepository
import com.pelvorix.vpn.mesh.MeshPairCatalogue
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Keeps stored direct servers in step with access endpoints: it registers this client with each
 * endpoint and saves the resulting server profile.
 */
@Singleton
class AccessCoordinator @Inject internal constructor(
    private val endpoints: AccessEndpointStore,
    private val identities: ClientIdentityStore,
    private val api: AccessClient,
    private val repository: ServerRepository,
) {
    /**
     * Both public entry points hold this lock, so refresh calls prepareUnlocked directly; a Mutex
     * is not reentrant, and calling prepare from inside refresh would deadlock.
     */
    private val updates = Mutex()

    suspend fun prepare(endpoint: AccessEndpoint): Long = updates.withLock {
        prepareUnlocked(endpoint)
    }

    /**
     * Fetches endpoint metadata, registers the client's public key, renders and validates the
     * profile, then saves the server and returns the value from saveServer.
     */
    private suspend fun prepareUnlocked(endpoint: AccessEndpoint): Long = withContext(Dispatchers.IO) {
        val access = api.metadata(endpoint)
        val identity = identities.forEndpoint(access.installationId, access.id)

        val registration = api.register(
            access,
            identity.publicKey.toBase64(),
            identities.registrationToken(access.installationId, access.id),
        )

        val config = AccessProfile.render(
            data = registration,
            endpoint = access,
            privateKey = identity.privateKey.toBase64(),
            publicKey = identity.publicKey.toBase64(),
        )

        // Parse the rendered profile to validate it before anything is saved.
        VpnConnectionManager.parseProfile(config)

        // Only an explicit false clears the stored config text; a missing or true flag keeps the
        // rendered config, which has already been parsed either way.
        val authoritativeAwgEnabled = registration["awgEnabled"]?.asBoolean
        val persistedConfig = if (authoritativeAwgEnabled == false) "" else config
        endpoints.updateMetadata(access)

        val servers = repository.getServers()
        // A saved server is reused only when its host matches case-insensitively and it is direct,
        // so its id, priority and SSH port carry over.
        val existing = servers.firstOrNull { it.host.equals(access.host, ignoreCase = true) && MeshPairCatalogue.isDirect(it) }
        val displayName = existing?.name?.takeIf { current ->
            Regex("Мелисса [A-Z]{3}( [0-9]+)?").matches(current)
        } ?: ServerNames.allocate(servers.map { it.name })

        val transports = registration.getAsJsonArray("transports")?.map {
            Gson().fromJson(it, ProtocolConfig::class.java)
        }.orEmpty()

        // At most two transports, with no type repeated; for example, two HYSTERIA2 entries give
        // one distinct type against a size of two and fail here.
        require(transports.size <= 2 && transports.map(ProtocolConfig::type).distinct().size == transports.size)
        val server = ServerConfig(
            id = existing?.id.orEmpty(),
            name = displayName,
            host = access.host,
            priority = existing?.priority ?: 1,
            protocols = transports,
            configText = persistedConfig,
            sshPort = existing?.sshPort ?: 22,
        )
        // Every transport must be an enabled, supported type that builds a valid outbound.
        transports.forEach { transport ->
            require(transport.enabled && transport.type in setOf(ProtocolType.HYSTERIA2, ProtocolType.VLESS_XHTTP))
            // The built outbound is discarded; the call only has to succeed, and any exception
            // stops the save below.
            XrayConfiguration.outbound(
                ConnectionCandidate(server, transport)
            )
        }
        repository.saveServer(server)
    }

    suspend fun refresh(progress: (String) -> Unit): AccessRefreshResult = updates.withLock {
        // An empty store is an error before any network work starts.
        val hints = withContext(Dispatchers.IO) { endpoints.all() }
        if (hints.isEmpty()) {
            throw AccessException("Серверы доступа пока не настроены. Добавьте первый сервер в панели администратора.")
        }

        // Only the first eight stored endpoints seed discovery.
        val directory = discover(hints.take(8))
        if (directory != null) {
            // When no seed returns a directory, the stored endpoints stay as they are and are used
            // below.
            withContext(Dispatchers.IO) { endpoints.replaceDirectory(directory) }
        }

        // Read again after the replacement, skipping endpoints marked discovery-only.
        val accessEndpoints = withContext(Dispatchers.IO) { endpoints.all().filterNot { it.discoveryOnly } }
        var updated = 0
        var lastFailure: String? = null
        val failures = mutableListOf<String>()

        accessEndpoints.forEachIndexed { index, endpoint ->
            progress("${endpoint.name}: запрос ${index + 1} из ${accessEndpoints.size}")
            try {
                prepareUnlocked(endpoint)
                updated += 1
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Only AccessException messages reach the user; any other error, such as a failed
                // require, becomes a generic per-server message.
                val safeMessage = (error as? AccessException)?.message
                    ?: "Не удалось проверить данные сервера ${endpoint.name}."
                lastFailure = safeMessage
                failures.add("${endpoint.name}: $safeMessage")
            }
        }

        // Also reached when no access endpoints remain, in which case lastFailure is null and the
        // fallback message is used.
        if (updated == 0) {
            throw AccessException(
                lastFailure ?: "Серверы не ответили. Попробуйте позднее."
            )
        }

        // Remove direct servers that the discovered directory no longer lists.
        if (directory != null) {
            // Pruning runs only after at least one update succeeded and a directory was found,
            // with hosts compared in lowercase.
            val active = directory.map { it.host.lowercase() }.toSet()
            repository.getServers()
                .filter { MeshPairCatalogue.isDirect(it) && it.host.lowercase() !in active }
                .forEach { repository.deleteServer(it.id) }
        }

        // For example, five endpoints with three updated report two failed.
        AccessRefreshResult(
            updated = updated,
            failed = accessEndpoints.size - updated,
            errors = failures,
        )
    }

    /**
     * Asks every seed for its directory in parallel and returns the first non-null answer, or null
     * when all seeds fail.
     */
    private suspend fun discover(seeds: List<AccessEndpoint>): List<AccessEndpoint>? = coroutineScope {
        // A capacity equal to the seed count means each child's single send never suspends, even
        // after the receiver has returned.
        val found = Channel<List<AccessEndpoint>?>(seeds.size)
        val children = seeds.map { seed ->
            launch {
                try {
                    found.send(api.directory(seed))
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    found.send(null)
                }
            }
        }
        try {
            repeat(seeds.size) {
                val directory = found.receive()
                if (directory != null) return@coroutineScope directory
            }
            null
        } finally {
            // Cancelling the slower requests lets coroutineScope finish without waiting for them.
            children.forEach { it.cancel() }
        }
    }
}
