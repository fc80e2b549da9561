package com.pelvorix.vpn.core

/**
 * Snapshot of the currently connected candidate paired with the network and
 * connection epoch it was observed on.
 */
internal data class ConnectedCatalogueIdentity(
    val candidate: String,
    val network: String?,
    val connectedSince: Long,
)
