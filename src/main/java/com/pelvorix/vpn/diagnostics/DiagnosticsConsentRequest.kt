/*
 * Carries only the revision number that a consent request refers to.
 */
package com.pelvorix.vpn.diagnostics

data class DiagnosticsConsentRequest(val revision: Long)
