/*
 * One journal record pairing wall-clock and elapsed-realtime stamps and a process id with
 * flattened VPN status fields.
 */
package com.pelvorix.vpn.core

internal data class ConnectionEvent(
    val at: Long,
    val elapsed: Long,
    val event: String,
    val process: Int,
    val state: String,
    val ready: Boolean,
    val guard: Boolean,
    val requested: Boolean,
    val serverId: String?,
    val protocol: String,
    val connectedSince: Long
)
