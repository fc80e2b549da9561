/*
 * Lists a reserve probe's possible results: one success and six failure kinds.
 */
package com.pelvorix.vpn.core

internal enum class ReserveProbeOutcome {
    SUCCESS,
    SOCKS_FAILURE,
    TLS_FAILURE,
    TIMEOUT,
    HTTP_FAILURE,
    EXIT_MISMATCH,
    UNEXPECTED,
}
