package com.pelvorix.vpn.mesh

import com.pelvorix.vpn.access.AccessEndpoint
import com.pelvorix.vpn.access.MeshCatalogueResponse
import kotlin.jvm.internal.Ref

private suspend fun fetchMeshProfiles(
    coordinator: MeshAccessCoordinator,
    bootstrap: AccessEndpoint,
    host: String,
    installId: String,
    session: String?,
    dynamicProfiles: Boolean,
    receivedFrom: Ref.ObjectRef<String?>,
): MeshCatalogueResponse {
    // The endpoint is validated before any request is sent to the substituted host.
    val endpoint = bootstrap.copy(host = host).validated()
    // receivedFrom is set only after a successful response, so a failed call leaves it unchanged.
    return coordinator.api.meshProfiles(endpoint, installId, session, dynamicProfiles)
        .also { receivedFrom.element = host }
}
