/*
 * Three outcomes of a send: accepted, retry after an optional delay in milliseconds, or drop.
 */
package com.pelvorix.vpn.diagnostics

sealed interface DiagnosticsSendResult {
    data object Accepted : DiagnosticsSendResult
    data class Retry(val retryAfterMs: Long = 0L) : DiagnosticsSendResult
    data object Drop : DiagnosticsSendResult
}
