package com.pelvorix.vpn.connection

import com.pelvorix.vpn.data.model.ProtocolType

/**
 * Public identifiers of one reserve connection route.
 */
data class ReserveRouteState(
    val serverId: String,
    val protocol: ProtocolType,
    val nodeIds: List<String>
)
