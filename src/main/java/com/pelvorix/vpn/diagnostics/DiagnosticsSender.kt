/*
 * Single-method contract that delivers a batch of events, may throw IOException, and reports one
 * send result.
 */
package com.pelvorix.vpn.diagnostics

import java.io.IOException

internal fun interface DiagnosticsSender {
    @Throws(IOException::class)
    fun send(events: List<DiagnosticsEvent>, cancellation: DiagnosticsCancellation): DiagnosticsSendResult
}
