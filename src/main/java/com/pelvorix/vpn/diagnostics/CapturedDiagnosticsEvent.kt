/*
 * Pairs a diagnostics event with a consent revision number.
 */
package com.pelvorix.vpn.diagnostics

internal data class CapturedDiagnosticsEvent(
    val consentRevision: Long,
    val event: DiagnosticsEvent,
)
