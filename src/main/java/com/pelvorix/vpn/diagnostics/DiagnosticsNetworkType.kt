/*
 * Lists network kinds, each paired with the lowercase string used as its wire form.
 */
package com.pelvorix.vpn.diagnostics

enum class DiagnosticsNetworkType(val wire: String) {
    WIFI("wifi"),
    CELLULAR("cellular"),
    ETHERNET("ethernet"),
    OTHER("other"),
    NONE("none"),
    UNKNOWN("unknown")
}
