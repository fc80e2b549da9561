package com.pelvorix.vpn.mesh

import com.pelvorix.vpn.access.MeshCatalogueResponse

/**
 * Returns null whenever a bootstrap host is given; the public catalogue is requested only when
 * there is none.
 */
private suspend fun fetchPublicProfiles(
    bootstrapHost: String?,
    coordinator: MeshAccessCoordinator,
    installId: String,
    session: String?,
    dynamicProfiles: Boolean,
): MeshCatalogueResponse? {
    if (bootstrapHost != null) return null
    return coordinator.api.publicProfiles(installId, session, dynamicProfiles)
}
