package com.pelvorix.vpn.core

import com.pelvorix.vpn.connection.ConnectionCandidate
import kotlinx.coroutines.Job

/** Reference to the check that the command owner, catalogue identity and candidate are still current. */
private fun connectedCurrentCheck(
    service: MelissaVpnService,
    commandOwner: Job,
    identity: ConnectedCatalogueIdentity,
    candidate: ConnectionCandidate,
): () -> Boolean = {
    isCurrentConnection(service, commandOwner, identity, candidate)
}
