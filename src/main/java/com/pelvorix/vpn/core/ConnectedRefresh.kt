package com.pelvorix.vpn.core

import com.pelvorix.vpn.connection.ConnectionCandidate
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive

/**
 * Refreshes the fleet state once (failures other than cancellation are ignored), then, if the
 * connection is still current and verified, refreshes mesh access and reports whether it succeeded.
 */
internal suspend fun connectedRefresh(
    fleetRefreshed: Ref.BooleanRef,
    service: MelissaVpnService,
    commandOwner: Job,
    identity: ConnectedCatalogueIdentity,
    candidate: ConnectionCandidate,
): Boolean {
    // The flag is set even when the refresh fails, so the fleet refresh is attempted at most once
    // per flag.
    if (!fleetRefreshed.element) {
        try {
            service.fleetState.refreshAfterConnect()
        } catch (e: CancellationException) {
            // Cancellation must propagate rather than be swallowed by the catch below.
            throw e
        } catch (e: Exception) {
        }
        fleetRefreshed.element = true
    }
    coroutineContext.ensureActive()
    // The fleet refresh may suspend, so currency and verification are rechecked before mesh
    // access.
    if (
        !isCurrentConnection(service, commandOwner, identity, candidate) ||
        !isInternetVerified(service)
    ) {
        return false
    }
    service.meshAccess.refreshAfterConnect()
    return service.meshAccess.backgroundState == "succeeded"
}
