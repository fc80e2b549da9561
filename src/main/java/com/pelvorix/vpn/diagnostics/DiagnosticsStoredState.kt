package com.pelvorix.vpn.diagnostics

/**
 * Everything the diagnostics store keeps: the settings, the queued events, the next sequence
 * number and the upload backoff.
 */
internal data class DiagnosticsStoredState(
    val settings: DiagnosticsSettings = DiagnosticsSettings(),
    val queue: List<QueuedDiagnosticsEvent> = emptyList(),
    val nextSequence: Long = 1,
    val failures: Int = 0,
    val nextAttemptAtMs: Long = 0,
)
