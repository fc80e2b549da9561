/*
 * Reads mux frames from one client socket and routes each session's payloads into UDP flows
 * registered with the gateway. Each frame has a two-byte length, then metadata with a session id,
 * a command and option bits, an optional destination, and an optional length-prefixed payload. A
 * new session needs a gateway permit, and a refused one is answered with a close frame. A
 * malformed frame throws from require and ends the loop, and the flows still open are then closed.
 */
package com.pelvorix.vpn.core

import java.io.ByteArrayInputStream
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/** Serially demultiplexes mux frames from the client into per-session UDP flows. */
internal suspend fun <C> CoroutineScope.muxSession(
    client: Socket,
    gateway: ReserveVlessGateway<C>
) {
    val input = client.getInputStream()
    // Maps session ids to the flows owned by this connection, capped at 32 entries.
    val active = LinkedHashMap<Int, ReserveVlessGateway.UdpFlow>()
    // Passed to each flow and held while writing the reject frame, so writes to the client stream
    // can be serialized.
    val writeLock = Any()
    client.getOutputStream().write(byteArrayOf(0, 0))
    client.getOutputStream().flush()
    // Waits between frames have no timeout; once a frame's first byte arrives, a five-second limit
    // applies until the frame is fully read.
    client.soTimeout = 0
    try {
        while (isActive && !gateway.closed) {
            val high = input.read()
            if (high < 0) break
            client.soTimeout = 5_000
            val metadataLength = (high shl 8) or (gateway.read(input, 1)[0].toInt() and 0xFF)
            require(metadataLength in 4..512)
            val metadata = gateway.read(input, metadataLength)
            val sessionId = ((metadata[0].toInt() and 0xFF) shl 8) or (metadata[1].toInt() and 0xFF)
            val command = metadata[2].toInt() and 0xFF
            require(command in 1..4)
            val option = metadata[3]
            // Only the two low option bits may be set; bit 1 means a payload follows.
            require((option.toInt() and 3) == (option.toInt() and 0xFF))
            val destination: ByteArray? = if (command == 1 || (command == 2 && metadata.size > 4)) {
                require(metadata.size > 4 && metadata[4].toInt() == 2)
                val buffer = ByteArrayInputStream(metadata.copyOfRange(5, metadata.size))
                // No bytes may remain after the destination, except that a new session may carry
                // exactly eight trailing bytes.
                gateway.destination(buffer).also { require(buffer.available() == 0 || command == 1 && buffer.available() == 8) }
            } else {
                require(metadata.size == 4)
                null
            }
            var payload: ByteArray? = null
            if ((option.toInt() and 1) != 0) {
                val length = gateway.read(input, 2)
                // Big-endian, so bytes 0x01 0x00 give 256.
                val size = (length[0].toInt() and 0xFF shl 8) or (length[1].toInt() and 0xFF)
                require(size <= 8192)
                payload = gateway.read(input, size)
            }
            client.soTimeout = 0
            // Command 4 frames are read but trigger nothing.
            when (command) {
                1 -> {
                    require(active.size < 32 && sessionId !in active)
                    val created = ReserveVlessGateway.UdpFlow(client, requireNotNull(destination), writeLock, sessionId)
                    val admitted = synchronized(gateway.routeGate) {
                        if (!gateway.closed && gateway.flowCapacity.tryAcquire()) {
                            gateway.udpFlows.add(created)
                            true
                        } else false
                    }
                    if (!admitted) {
                        // Tell the client the rejected session is closed.
                        synchronized(writeLock) {
                            // Close frame: length 4, then the id, command 3 and option 2, so id
                            // 0x0102 gives 0,4,1,2,3,2.
                            client.getOutputStream().write(byteArrayOf(0, 4, (sessionId shr 8).toByte(), sessionId.toByte(), 3, 2))
                            client.getOutputStream().flush()
                        }
                        continue
                    }
                    active[sessionId] = created
                    payload?.let { gateway.send(created, created.destination, it, this) }
                }
                2 -> active[sessionId]?.let { flow ->
                    payload?.let { gateway.send(flow, destination ?: flow.destination, it, this) }
                }
                3 -> active.remove(sessionId)?.let(gateway::closeFlow)
            }
        }
    } finally {
        // Runs on EOF, on gateway closure and on a failed require, so flows opened here are closed
        // along with the connection.
        active.values.forEach(gateway::closeFlow)
    }
}
