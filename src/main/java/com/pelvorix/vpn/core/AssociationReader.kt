package com.pelvorix.vpn.core

import java.net.Socket

/** Blocks until the opened socket yields a byte, EOF or an error, then retires the flow. */
private fun ReserveVlessGateway<*>.readAssociation(
    opened: Socket,
    flow: ReserveVlessGateway.UdpFlow,
    created: ReserveVlessGateway.Association
) {
    // A byte, EOF or read error all retire the flow; the byte is discarded.
    try { opened.getInputStream().read() } catch (ignored: Exception) {} finally { retire(flow, created) }
}
