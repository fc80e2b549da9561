package com.pelvorix.vpn.core

import com.pelvorix.vpn.diagnostics.DiagnosticsFailureCategory

enum class StartupFailure(val category: DiagnosticsFailureCategory, val local: Boolean) {
    SERVICE(DiagnosticsFailureCategory.SERVICE, true),
    PERMISSION(DiagnosticsFailureCategory.PERMISSION, true),
    NETWORK(DiagnosticsFailureCategory.NETWORK_UNAVAILABLE, true),
    NATIVE(DiagnosticsFailureCategory.STARTUP, true),
    PROFILE(DiagnosticsFailureCategory.CATALOGUE, false),
    TRANSPORT(DiagnosticsFailureCategory.TRANSPORT, false),
    ;

    val wire: String get() = category.wire

    companion object {
        fun fromWire(value: String?) = entries.firstOrNull { it.wire == value } ?: TRANSPORT
    }
}
