package com.pelvorix.vpn.mesh

import android.content.Context
import com.google.gson.JsonParser
import com.pelvorix.vpn.access.AccessEndpoint
import com.pelvorix.vpn.access.ActivationResponse
import com.pelvorix.vpn.access.requestDirectActivation
import com.pelvorix.vpn.connection.DevelopmentServers
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Activates a personal profile through the node's aliases (or the bundled API hosts) and stores it
 * only when its generation and grant binding are not older than the ones saved before.
 */
internal suspend fun CoroutineScope.activateMesh(
    coordinator: MeshAccessCoordinator,
    nodeId: String?,
    progress: (String) -> Unit,
): Int {
    val catalogue = coordinator.publicCatalogue
    // A given nodeId must exist in the public catalogue.
    require(nodeId == null || catalogue.node(nodeId) != null)
    progress("Активируем персональное подключение…")
    coordinator.trace("activation:identity")
    val json = coordinator.context.assets.open("mesh-access.json").bufferedReader().use {
        JsonParser.parseReader(it).asJsonObject
    }
    val endpoint = coordinator.gson.fromJson(json, AccessEndpoint::class.java).validated()
    val publicKey = coordinator.identities.forEndpoint(
        installationId = endpoint.installationId,
        endpointId = endpoint.id,
    ).publicKey.toBase64()
    val token = coordinator.identities.registrationToken(
        installationId = endpoint.installationId,
        endpointId = endpoint.id,
    )
    val directApis = if (nodeId != null) {
        requireNotNull(catalogue.node(nodeId)).aliases
    } else {
        (listOf(endpoint.host) + (json.getAsJsonArray("apiHosts")?.map { it.asString } ?: emptyList())).distinct()
    }
    // Between one and eight hosts are tried, each passing the transport check below.
    require(directApis.size in 1..8)
    directApis.forEach { DevelopmentServers.requireTransportAllowed(it) }
    val activation = requestDirectActivation(
        directApis,
        {
            coordinator.api.activate(
                publicKey!!,
                token,
                catalogue.revision,
                nodeId,
            )
        },
    ) { apiUrl ->
        coordinator.trace("activation:request:$apiUrl")
        val signedEndpoint = endpoint.copy(host = apiUrl).validated()
        coordinator.api.activate(
            publicKey!!,
            token,
            catalogue.revision,
            nodeId,
            signedEndpoint,
        )
    }
    currentCoroutineContext().ensureActive()
    val response = ActivationResponse.decode(
        root = activation,
        public = catalogue,
        publicKey = publicKey!!,
        requestedNodeId = nodeId,
    )
    val freshness = coordinator.context.getSharedPreferences("direct_activation_revisions", Context.MODE_PRIVATE)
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
    coordinator.trace("activation:save")
    // Checked again before and after the sync so a cancelled activation saves neither the profile
    // nor the freshness record.
    currentCoroutineContext().ensureActive()
    coordinator.repository.syncIsolatedMesh(
        profiles = listOf(response.profile),
        progress = progress,
        replaceForeignVlessProfiles = false,
        allowRuntimeChange = true,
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
    coordinator.context.getSharedPreferences("mesh_choices", Context.MODE_PRIVATE)
        .edit().putBoolean("guest", false).apply()
    coordinator.trace("activation:ready")
    return 1
}
