package com.pelvorix.vpn.core

/**
 * Outcome of checking a connection with the own HTTPS probe while the
 * connection stays the same.
 */
internal enum class ConnectionFailureProof {
    /** The connection was not up or changed while the proof ran. */
    INCONCLUSIVE,
    /** The connection stayed the same and the own HTTPS probe succeeded. */
    REACHABLE,
    /** The connection stayed the same and the own HTTPS probe failed. */
    FAILED
}
