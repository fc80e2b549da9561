/*
 * Consent status for diagnostics collection, one of three fixed values.
 */
package com.pelvorix.vpn.diagnostics

enum class DiagnosticsConsent { PENDING, ACCEPTED, REJECTED }
