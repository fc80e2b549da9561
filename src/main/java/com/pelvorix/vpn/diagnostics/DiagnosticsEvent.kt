/*
 * Holds one diagnostics record: the event kind, device and network type, plus optional stage,
 * timing, protocol, route, outcome, reason, reserve counts and foreground or screen state; valid()
 * checks these fields against each other.
 */
package com.pelvorix.vpn.diagnostics

import com.pelvorix.vpn.data.model.ProtocolType

/**
 * In valid(), stage must be set exactly when event is CONNECTION_STAGE, and null optional fields
 * pass their checks; readyReserves may not exceed reserveCount, so counts of 1 and 2 fail.
 */
internal data class DiagnosticsEvent(
    val event: DiagnosticsEventType,
    val device: DiagnosticsDeviceInfo,
    val networkType: DiagnosticsNetworkType,
    val stage: DiagnosticsStage? = null,
    val elapsedMs: Long? = null,
    val protocol: ProtocolType? = null,
    val route: DiagnosticsRoute? = null,
    val outcome: DiagnosticsOutcome? = null,
    val reason: DiagnosticsFailureCategory? = null,
    val reserveCount: Int? = null,
    val readyReserves: Int? = null,
    val foreground: Boolean? = null,
    val screenOn: Boolean? = null
) {
    // Elapsed time is limited to five minutes, reserve counts to 0..2.
    fun valid(): Boolean =
        device.valid() &&
            (event == DiagnosticsEventType.CONNECTION_STAGE) == (stage != null) &&
            (elapsedMs == null || elapsedMs in 0L..300_000L) &&
            (protocol == null || protocol in diagnosticsProtocols) &&
            (route == null || route.valid()) &&
            (reserveCount == null || reserveCount in 0..<3) &&
            (readyReserves == null || readyReserves in 0..<3) &&
            (reserveCount == null || readyReserves == null || readyReserves <= reserveCount)
}
