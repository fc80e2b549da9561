/*
 * Lists the kinds of diagnostics event, each paired with a lowercase wire string.
 */
package com.pelvorix.vpn.diagnostics

internal enum class DiagnosticsEventType(val wire: String) {
    /**
     * DiagnosticsEvent.valid() requires a stage for this type only.
     */
    CONNECTION_STAGE("connection_stage"),
    CONNECTION_READY("connection_ready"),
    CONNECTION_LOSS("connection_loss"),
    RECOVERY("recovery"),
    RESERVE_READY("reserve_ready"),
    RESERVE_PROMOTED("reserve_promoted"),
    NETWORK_CHANGE("network_change"),
    MANUAL_STOP("manual_stop")
}
