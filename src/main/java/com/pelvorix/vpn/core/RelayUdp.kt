/*
 * Relays length-prefixed datagrams from a client stream to one fixed destination through the
 * gateway, while the gateway is open and holds capacity.
 */
package com.pelvorix.vpn.core

import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal suspend fun <C> CoroutineScope.relayUdp(client: Socket, destination: ByteArray, gateway: ReserveVlessGateway<C>) {
    val flow = ReserveVlessGateway.UdpFlow(client, destination)
    // The closed check, the capacity permit and the registration of the flow happen in one step
    // under routeGate.
    val admitted = synchronized(gateway.routeGate) {
        if (gateway.closed || !gateway.flowCapacity.tryAcquire()) {
            false
        } else {
            gateway.udpFlows.add(flow)
            true
        }
    }
    if (!admitted) return
    try {
        client.getOutputStream().write(byteArrayOf(0, 0))
        client.getOutputStream().flush()
        // A timeout of zero means an idle client blocks on the read with no time limit.
        client.soTimeout = 0
        while (isActive && !gateway.closed) {
            val length = gateway.read(client.getInputStream(), 2).let {
                ((it[0].toInt() and 0xFF) shl 8) or (it[1].toInt() and 0xFF)
            }
            // The upper bound shrinks as the destination grows: a 7-byte destination allows at
            // most 65507 - 7 - 3 = 65497 bytes.
            require(length in 1..65507 - destination.size - 3)
            val payload = gateway.read(client.getInputStream(), length)
            gateway.send(flow, destination, payload, this)
        }
    } finally {
        // closeFlow runs however the loop ends, including after a failed require or read.
        gateway.closeFlow(flow)
    }
}
