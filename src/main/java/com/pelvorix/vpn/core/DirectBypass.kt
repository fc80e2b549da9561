/*
 * Bundles an IPv4 allow check with callbacks that protect TCP and UDP sockets.
 */
package com.pelvorix.vpn.core

import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.Socket

class DirectBypass(
    val allows: (Inet4Address) -> Boolean,
    val protectTcp: (Socket) -> Boolean,
    val protectUdp: (DatagramSocket) -> Boolean
)
