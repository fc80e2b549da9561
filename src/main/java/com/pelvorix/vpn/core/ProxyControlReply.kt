/*
 * Reply to a proxy control command, saying whether it was accepted and optionally carrying a
 * startup failure.
 */
package com.pelvorix.vpn.core

internal data class ProxyControlReply(
    val accepted: Boolean,
    val startupFailure: StartupFailure? = null,
)
