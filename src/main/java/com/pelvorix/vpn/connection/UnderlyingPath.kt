package com.pelvorix.vpn.connection

/** Comparable transport facts used to choose Android's current upstream network. */
data class UnderlyingPath(
    val id: Long,
    val validated: Boolean,
    val wifi: Boolean
)
