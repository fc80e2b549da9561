package com.pelvorix.vpn.mesh

import com.pelvorix.vpn.access.AccessEndpoint
import com.pelvorix.vpn.access.AccessException
import com.pelvorix.vpn.access.AccessFailureKind
import com.pelvorix.vpn.access.MeshCatalogueResponse
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withTimeoutOrNull

private suspend fun answerMeshCatalogue(
    coordinator: MeshAccessCoordinator,
    progress: (String) -> Unit,
    dynamicProfiles: Boolean,
    bootstrap: AccessEndpoint,
    installId: String,
    session: String?,
    receivedFrom: Ref.ObjectRef<String?>,
    host: String,
): MeshCatalogueResponse {
    coordinator.trace("request:$host")
    progress("Загружаем каталог через резервный вход…")
    // Dynamic profiles get 35 seconds; otherwise the limit is 360 seconds.
    val timeout = if (dynamicProfiles) 35_000L else 360_000L
    // A timeout becomes a retryable TIMEOUT AccessException instead of a null result.
    return withTimeoutOrNull(timeout) {
        fetchMeshProfiles(coordinator, bootstrap, host, installId, session, dynamicProfiles, receivedFrom)
    } ?: throw AccessException(
        "Адрес каталога Mesh не ответил",
        retryable = true,
        kind = AccessFailureKind.TIMEOUT,
    )
}
