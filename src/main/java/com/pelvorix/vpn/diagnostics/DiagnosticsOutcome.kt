/*
 * Lists attempt results, each paired with the lowercase string used as its wire form.
 */
package com.pelvorix.vpn.diagnostics

enum class DiagnosticsOutcome(val wire: String) {
    STARTED("started"),
    SUCCESS("success"),
    FAILURE("failure"),
    TIMEOUT("timeout"),
    CANCELLED("cancelled")
}
