package com.pelvorix.vpn.diagnostics

/**
 * An event waiting for upload, with its sequence number and the wall-clock time it was queued.
 */
internal data class QueuedDiagnosticsEvent(
    val sequence: Long,
    val createdAtMs: Long,
    val event: DiagnosticsEvent,
)
