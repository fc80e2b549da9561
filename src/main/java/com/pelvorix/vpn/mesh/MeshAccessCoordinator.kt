package com.pelvorix.vpn.mesh

import android.content.Context
import android.os.SystemClock
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pelvorix.vpn.access.AccessClient
import com.pelvorix.vpn.access.AccessEndpoint
import com.pelvorix.vpn.access.AccessException
import com.pelvorix.vpn.access.AccessFailureKind
import com.pelvorix.vpn.access.ActivationCompatibilityRequired
import com.pelvorix.vpn.access.ActivationResponse
import com.pelvorix.vpn.access.CatalogueAliasPreference
import com.pelvorix.vpn.access.CatalogueStageMetrics
import com.pelvorix.vpn.access.ClientIdentityStore
import com.pelvorix.vpn.access.MeshCatalogueResponse
import com.pelvorix.vpn.access.requestCatalogueSources
import com.pelvorix.vpn.access.requestDirectActivation
import com.pelvorix.vpn.connection.DevelopmentServers
import com.pelvorix.vpn.data.model.ServerConfig
import com.pelvorix.vpn.data.repository.ServerRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Provisions the isolated-mesh profiles: a personal direct profile through activation, and the
 * mesh catalogue through the public route first, then the bundled mesh-access hosts. One update
 * runs at a time; the refresh after a connection publishes its progress and outcome.
 */
@Singleton
class MeshAccessCoordinator @Inject internal constructor(
    @param:ApplicationContext private val context: Context,
    private val gson: Gson,
    private val identities: ClientIdentityStore,
    private val api: AccessClient,
    private val repository: ServerRepository,
    private val embedded: EmbeddedCatalogue,
) {
    private val updates = Mutex()
    private val stages = CatalogueStageMetrics()
    private val aliases = CatalogueAliasPreference()
    private val gate = BackgroundPreparationGate()
    private val progressText = MutableStateFlow<String?>(null)

    val publicCatalogue: PublicCatalogueSnapshot get() = embedded.snapshot

    /** The running background refresh's last step, null while none runs. */
    val backgroundProgress: StateFlow<String?> = progressText.asStateFlow()

    /** "idle", "running", "succeeded", "failed" or "cancelled". */
    @Volatile var backgroundState = "idle"
        private set
    @Volatile var backgroundProfileCount = 0
        private set
    /** Wall-clock milliseconds of the last successful background refresh, 0 before one. */
    @Volatile var backgroundUpdatedAt = 0L
        private set
    /** The current or last stage of an activation or catalogue refresh. */
    @Volatile var diagnostic = "idle"
        private set
    /** Where the last catalogue came from: "public" or the mesh-access host. */
    @Volatile var directoryDiagnostic = "idle"
        private set
    val requestDiagnostic: String get() = api.catalogueDiagnostic
    val requestHistory: List<String> get() = api.catalogueRequestHistory
    val catalogueTimings: String get() = "${stages.summary()};transfers=${api.catalogueTransferSummary}"

    private fun trace(stage: String) {
        diagnostic = stage
    }

    /** The first 16 hex digits of the SHA-256 of this device's mesh-access public key. */
    fun clientFingerprint(): String {
        val endpoint = gson.fromJson(meshAccess(), AccessEndpoint::class.java).validated()
        val publicKey = identities.forEndpoint(endpoint.installationId, endpoint.id).publicKey.toBase64()
        return MessageDigest.getInstance("SHA-256").digest(publicKey.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }.take(16)
    }

    private fun meshAccess(): JsonObject = context.assets.open("mesh-access.json").bufferedReader().use {
        JsonParser.parseReader(it).asJsonObject
    }

    /**
     * Activates a personal direct profile for [nodeId] (or any node). When the service asks for
     * the older catalogue path (404/405) or a guest bootstrap (409), the bootstrap catalogue is
     * loaded instead.
     */
    suspend fun activate(progress: (String) -> Unit, nodeId: String?): Int {
        val compatibility = try {
            return updates.withLock { withContext(Dispatchers.IO) { activateMesh(nodeId, progress) } }
        } catch (required: ActivationCompatibilityRequired) {
            trace("activation:compatibility")
            required
        }
        return refreshForCompatibility(progress, nodeId, compatibility, "activation")
    }

    /**
     * Loads the mesh catalogue (the small bootstrap one for [directRecovery]), validates it and
     * stores its profiles; a full catalogue also drops the stored mesh profiles it no longer
     * offers. Returns the number of profiles stored. [request] names the caller in [diagnostic];
     * [nodeId] is the node an activation asked for (the catalogue answers for every node);
     * [guest] marks a guest bootstrap, remembered with the catalogue's own guest flag.
     */
    suspend fun refresh(
        progress: (String) -> Unit,
        directRecovery: Boolean = false,
        request: String = "manual",
        nodeId: String? = null,
        guest: Boolean = false,
    ): Int = updates.withLock {
        withContext(Dispatchers.IO) {
            stages.reset()
            api.resetCatalogueTransferMetrics()
            try {
                refreshCatalogue(progress, directRecovery, request, guest).also {
                    stages.enter(CatalogueStageMetrics.Stage.READY)
                    trace("$request:ready")
                }
            } catch (cancelled: CancellationException) {
                stages.enter(CatalogueStageMetrics.Stage.CANCELLED)
                trace("$request:cancelled")
                throw cancelled
            } catch (failure: Exception) {
                stages.enter(CatalogueStageMetrics.Stage.FAILED)
                trace("$request:failed")
                throw failure
            }
        }
    }

    private suspend fun refreshCatalogue(
        progress: (String) -> Unit,
        directRecovery: Boolean,
        request: String,
        guest: Boolean,
    ): Int {
        trace("$request:identity")
        val json = meshAccess()
        val bootstrap = gson.fromJson(json, AccessEndpoint::class.java).validated()
        val publicKey = identities.forEndpoint(bootstrap.installationId, bootstrap.id).publicKey.toBase64()
        val token = identities.registrationToken(bootstrap.installationId, bootstrap.id)
        val hosts = (listOf(bootstrap.host) + (json.getAsJsonArray("apiHosts")?.map { it.asString } ?: emptyList())).distinct()
        val network = api.cataloguePhysicalNetworkHandle()
        val receivedFrom = Ref.ObjectRef<String?>()
        progress("Загружаем каталог подключений…")
        val response = requireNotNull(
            requestCatalogueSources(
                listOf(aliases.order(network, bootstrap.caCertificate, hosts)),
                { fetchPublicProfiles(null, publicKey, token, directRecovery) },
                { host -> answerMeshCatalogue(progress, directRecovery, bootstrap, publicKey, token, receivedFrom, host) },
            ),
        )
        receivedFrom.element?.let { aliases.remember(network, bootstrap.caCertificate, hosts, it) }
        directoryDiagnostic = receivedFrom.element ?: "public"
        stages.enter(CatalogueStageMetrics.Stage.VALIDATE)
        trace("$request:validate")
        // The catalogue must be issued for this device's key.
        require(response.version == 1 && response.clientPublicKey == publicKey)
        val profiles = requireNotNull(response.profiles)
        if (profiles.isEmpty()) throw AccessException("Каталог пока не содержит подключений. Повторите позже.")
        validate(profiles, trustPinned = false)
        stages.enter(CatalogueStageMetrics.Stage.SAVE)
        trace("$request:save")
        repository.syncIsolatedMesh(
            profiles = profiles,
            progress = progress,
            replaceMissing = !directRecovery,
            mergeProtocolTypes = directRecovery,
        )
        context.getSharedPreferences("mesh_choices", Context.MODE_PRIVATE)
            .edit().putBoolean("guest", guest || response.guest).apply()
        return profiles.size
    }

    /**
     * Runs the full catalogue refresh once a connection is up, at most every five minutes after a
     * failure and every hour after a success; [backgroundState] tells the caller how it ended.
     */
    suspend fun refreshAfterConnect() {
        if (!gate.begin(SystemClock.elapsedRealtime())) return
        backgroundState = "running"
        try {
            backgroundProfileCount = refresh({ progressText.value = it }, request = "background")
            backgroundUpdatedAt = System.currentTimeMillis()
            gate.succeeded(SystemClock.elapsedRealtime())
            backgroundState = "succeeded"
        } catch (cancelled: CancellationException) {
            backgroundState = "cancelled"
            throw cancelled
        } catch (failure: Exception) {
            backgroundState = "failed"
        } finally {
            progressText.value = null
        }
    }

    /**
     * Activates a personal profile through the node's aliases (or the bundled API hosts) and stores it
     * only when its generation and grant binding are not older than the ones saved before.
     */
    private suspend fun CoroutineScope.activateMesh(
        nodeId: String?,
        progress: (String) -> Unit,
    ): Int {
        val catalogue = publicCatalogue
        // A given nodeId must exist in the public catalogue.
        require(nodeId == null || catalogue.node(nodeId) != null)
        progress("Активируем персональное подключение…")
        trace("activation:identity")
        val json = context.assets.open("mesh-access.json").bufferedReader().use {
            JsonParser.parseReader(it).asJsonObject
        }
        val endpoint = gson.fromJson(json, AccessEndpoint::class.java).validated()
        val publicKey = identities.forEndpoint(
            installationId = endpoint.installationId,
            endpointId = endpoint.id,
        ).publicKey.toBase64()
        val token = identities.registrationToken(
            installationId = endpoint.installationId,
            endpointId = endpoint.id,
        )
        val activationHosts = if (nodeId != null) {
            requireNotNull(catalogue.node(nodeId)).aliases
        } else {
            (listOf(endpoint.host) + (json.getAsJsonArray("apiHosts")?.map { it.asString } ?: emptyList())).distinct()
        }
        // Between one and eight hosts are tried, each passing the transport check below.
        require(activationHosts.size in 1..8)
        activationHosts.forEach { DevelopmentServers.requireTransportAllowed(it) }
        val activation = requestDirectActivation(
            activationHosts,
            {
                api.activate(
                    publicKey,
                    token,
                    catalogue.revision,
                    nodeId,
                )
            },
        ) { host ->
            trace("activation:request:$host")
            val signedEndpoint = endpoint.copy(host = host).validated()
            api.activate(
                publicKey,
                token,
                catalogue.revision,
                nodeId,
                signedEndpoint,
            )
        }
        currentCoroutineContext().ensureActive()
        val response = ActivationResponse.decode(
            answer = activation,
            catalogue = catalogue,
            publicKey = publicKey,
            requestedNode = nodeId,
        )
        val freshness = context.getSharedPreferences("direct_activation_revisions", Context.MODE_PRIVATE)
        val key = "${response.nodeId}:${response.profile.host}"
        val previousGeneration = freshness.getLong("$key:generation", 0)
        // A missing stored generation reads as 0, so the first activation for a node and host passes;
        // a lower generation than the saved one is rejected.
        require(response.generation >= previousGeneration)
        val grant = activation.getAsJsonObject("grant")
        // Fingerprint of the grant fields, used to detect a changed grant within the same generation.
        val fingerprint = MessageDigest.getInstance("SHA-256")
            .digest(listOf("uuid", "host", "port", "serverName", "certificatePem", "path", "mode")
                .joinToString("\u0000") { grant.get(it).asString }.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        // Within the same generation only a grant whose fingerprint matches the saved binding is
        // accepted.
        require(response.generation != previousGeneration || freshness.getString("$key:binding", null) == fingerprint)
        trace("activation:save")
        // Checked again before and after the sync so a cancelled activation saves neither the profile
        // nor the freshness record.
        currentCoroutineContext().ensureActive()
        repository.syncIsolatedMesh(
            profiles = listOf(response.profile),
            progress = progress,
            replaceMissing = false,
            mergeProtocolTypes = true,
        )
        currentCoroutineContext().ensureActive()
        // Written with commit() after the profile sync, so the generation and binding are saved only
        // once the profile is stored; a failed write throws.
        check(
            freshness.edit()
                .putLong("$key:generation", response.generation)
                .putString("$key:binding", fingerprint)
                .commit(),
        )
        context.getSharedPreferences("mesh_choices", Context.MODE_PRIVATE)
            .edit().putBoolean("guest", false).apply()
        trace("activation:ready")
        return 1
    }

    /**
     * Refreshes with direct recovery enabled, using the guest flag from the compatibility response.
     */
    private suspend fun refreshForCompatibility(
        progress: (String) -> Unit,
        nodeId: String?,
        compatibility: ActivationCompatibilityRequired,
        request: String,
    ): Int = refresh(
        progress,
        true,
        request,
        nodeId,
        compatibility.guest,
    )

    /**
     * Returns null whenever a bootstrap host is given; the public catalogue is requested only when
     * there is none.
     */
    private suspend fun fetchPublicProfiles(
        bootstrapHost: String?,
        publicKey: String,
        registrationToken: String,
        directRecovery: Boolean,
    ): MeshCatalogueResponse? {
        if (bootstrapHost != null) return null
        return api.publicProfiles(publicKey, registrationToken, directRecovery)
    }

    private suspend fun answerMeshCatalogue(
        progress: (String) -> Unit,
        directRecovery: Boolean,
        bootstrap: AccessEndpoint,
        publicKey: String,
        registrationToken: String,
        receivedFrom: Ref.ObjectRef<String?>,
        host: String,
    ): MeshCatalogueResponse {
        trace("request:$host")
        progress("Загружаем каталог через резервный вход…")
        // The direct-recovery (bootstrap) catalogue gets 35 seconds; otherwise the limit is 360 seconds.
        val timeout = if (directRecovery) 35_000L else 360_000L
        // A timeout becomes a retryable TIMEOUT AccessException instead of a null result.
        return withTimeoutOrNull(timeout) {
            fetchMeshProfiles(bootstrap, host, publicKey, registrationToken, directRecovery, receivedFrom)
        } ?: throw AccessException(
            "Адрес каталога Mesh не ответил",
            retryable = true,
            kind = AccessFailureKind.TIMEOUT,
        )
    }

    private suspend fun fetchMeshProfiles(
        bootstrap: AccessEndpoint,
        host: String,
        publicKey: String,
        registrationToken: String,
        directRecovery: Boolean,
        receivedFrom: Ref.ObjectRef<String?>,
    ): MeshCatalogueResponse {
        // The endpoint is validated before any request is sent to the substituted host.
        val endpoint = bootstrap.copy(host = host).validated()
        // receivedFrom is set only after a successful response, so a failed call leaves it unchanged.
        return api.meshProfiles(endpoint, publicKey, registrationToken, directRecovery)
            .also { receivedFrom.element = host }
    }

    companion object {
        /** A node of a catalogue answer with the hosts it is reached at. */
        data class CatalogueNode(val id: String, val hosts: List<String>)

        /**
         * Checks profiles before anything is stored: each is an allowed mesh pair or direct node
         * whose enabled transports build; a pinned grant ([trustPinned]) must be a direct profile
         * for one node of the embedded catalogue.
         */
        fun validate(profiles: List<ServerConfig>, trustPinned: Boolean) {
            val transports = CatalogueTransportValidation()
            profiles.forEach { profile ->
                require(DevelopmentServers.allowsProfile(profile))
                val direct = DirectCatalogue.node(profile) != null
                require(direct || !trustPinned && MeshPairCatalogue.pair(profile) != null)
                profile.protocols.filter { it.enabled }.forEach { transports.check(profile, it) }
            }
        }
    }
}
