/*
 * Holds one snapshot of VPN connection status; the defaults describe a disconnected state with
 * zero counters, no error and no reserves.
 */
package com.pelvorix.vpn.core

import com.pelvorix.vpn.connection.ReserveRouteState
import com.pelvorix.vpn.data.model.ProtocolType

/**
 * As a data class, changes are made with copy(), and equality compares every field, including the
 * reserve route list.
 */
data class VpnStatus(
    val state: VpnState = VpnState.DISCONNECTED,
    val serverName: String = "",
    val error: String? = null,
    val received: Long = 0,
    val sent: Long = 0,
    val handshake: Boolean = false,
    val serverId: String? = null,
    val connectedSince: Long = 0,
    val internetReady: Boolean = false,
    val guardActive: Boolean = false,
    val disconnectRequired: Boolean = false,
    val protocol: ProtocolType = ProtocolType.AMNEZIAWG_3_1,
    val readyReserves: Int = 0,
    val requestedReserves: Int = 0,
    val readyReserveRoutes: List<ReserveRouteState> = emptyList(),
    val checkingConnection: Boolean = false
)
