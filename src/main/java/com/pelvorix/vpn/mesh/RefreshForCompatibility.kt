package com.pelvorix.vpn.mesh

import com.pelvorix.vpn.access.ActivationCompatibilityRequired

/**
 * Refreshes with direct recovery enabled, using the guest flag from the compatibility response.
 */
internal suspend fun refreshForCompatibility(
    coordinator: MeshAccessCoordinator,
    progress: (String) -> Unit,
    nodeId: String?,
    compatibility: ActivationCompatibilityRequired,
    request: String,
): Int = coordinator.refresh(
    progress,
    true,
    request,
    nodeId,
    compatibility.guest,
)
