/*
 * Keeps the candidate list shared with the running connection fresh. Every 30 seconds it compares
 * the shared expiry with the current time in seconds, and near expiry it asks the mesh coordinator
 * for a new managed server. The caller owns both the expiry holder and the list; this loop changes
 * them in place, so other code sees the new values on its next read.
 */
package com.pelvorix.vpn.core

import com.pelvorix.vpn.connection.ConnectionCandidate
import com.pelvorix.vpn.mesh.CoordinationClient
import com.pelvorix.vpn.mesh.MeshConnectionCoordinator
import com.pelvorix.vpn.mesh.MeshDeviceKeyStore
import com.pelvorix.vpn.mesh.MeshSessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.jvm.internal.Ref

internal class CandidateRenewalLoop(
    private val service: MelissaVpnService,
    private val validUntil: Ref.LongRef,
    private val candidates: MutableList<ConnectionCandidate>,
    private val protocol: String?,
) {
    suspend fun run(scope: CoroutineScope) {
        val meshSessionManager = MeshSessionManager(MeshDeviceKeyStore(service))
        val meshCoordinator =
            MeshConnectionCoordinator(
                CoordinationClient("https://api.example"),
                meshSessionManager,
            )
        while (scope.isActive) {
            delay(30_000)
            // Renew the mesh connection when it expires within two minutes.
            if (validUntil.element - System.currentTimeMillis() / 1_000 <= 120) {
                meshCoordinator
                    .prepare(System.currentTimeMillis() / 1_000)
                    .onSuccess { managed ->
                        val renewed =
                            ConnectionCandidate
                                .from(listOf(managed.server))
                                .filter { protocol == null || it.transport.type.name == protocol }
                        // If the protocol filter removes the renewed server, the old candidates
                        // and expiry stay as they are, and the next cycle tries again.
                        if (renewed.isNotEmpty()) {
                            candidates.clear()
                            candidates += renewed
                            validUntil.element = managed.expiresAt
                        }
                    }
            }
        }
    }
}
