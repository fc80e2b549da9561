/*
 * Names the failure categories a diagnostics event can give as its reason, each with a lowercase
 * wire string.
 */
package com.pelvorix.vpn.diagnostics

internal enum class DiagnosticsFailureCategory(val wire: String) {
    /**
     * valid() never checks reason, so this value or null both pass.
     */
    NONE("none"),
    STARTUP("startup"),
    TRANSPORT("transport"),
    VERIFICATION("verification"),
    NETWORK_UNAVAILABLE("network_unavailable"),
    NETWORK_CHANGED("network_changed"),
    PERMISSION("permission"),
    SERVICE("service"),
    CATALOGUE("catalogue"),
    PROCESS_EXIT("process_exit"),
    UNKNOWN("unknown")
}
