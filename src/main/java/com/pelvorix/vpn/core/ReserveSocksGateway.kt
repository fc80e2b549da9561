/*
 * Runs a loopback SOCKS5 server that requires a random password and forwards each request to an
 * upstream endpoint supplied by `selection`. A request gets up to three picks, and endpoints that
 * fail to open are reported through `rejected`. Each accepted client is served in a child
 * coroutine of `scope`. Live relays are recorded as bridges so that `routeChanged` and `close` can
 * cut them. `routeGate` makes a relay's registration and a route change exclusive, so a bridge is
 * either added before the cut or sees the new selection.
 */
package com.pelvorix.vpn.core

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ReserveSocksGateway<C>(
    private val scope: CoroutineScope,
    private val selection: () -> Pair<C, ReserveEndpoint>?,
    private val rejected: (C, ReserveEndpoint) -> Unit,
) : AutoCloseable {
    private val listener = ServerSocket(0, 32, InetAddress.getByName("127.0.0.1"))
    val port: Int = listener.localPort
    /**
     * 24 random bytes become 48 hex characters, which clients must present during
     * `SocksWire.authenticateServer`.
     */
    val password: String = ByteArray(24).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }

    private data class Bridge(val endpoint: ReserveEndpoint, val client: Socket, val upstream: Socket)
    private val bridges = ConcurrentHashMap.newKeySet<Bridge>()
    private val routeGate = Any()
    private val clients = ConcurrentHashMap.newKeySet<Socket>()
    @Volatile private var closed = false

    /**
     * Once the listener is closed, `accept` throws and the loop ends; each client is removed and
     * closed however `serve` finishes.
     */
    private val accepting = scope.launch(Dispatchers.IO) {
        while (isActive && !closed) {
            val client = try {
                listener.accept()
            } catch (e: Exception) {
                break
            }
            clients.add(client)
            launch {
                try {
                    serve(client)
                } finally {
                    clients.remove(client)
                    client.close()
                }
            }
        }
    }

    /**
     * A bridge's endpoint is never null, so passing null cuts every bridge.
     */
    fun routeChanged(endpoint: ReserveEndpoint?) {
        synchronized(routeGate) {
            bridges.filter { it.endpoint != endpoint }.forEach {
                runCatching { it.client.close() }
                runCatching { it.upstream.close() }
            }
        }
    }

    private suspend fun serve(client: Socket) {
        try {
            // The 5-second limit covers the handshake and the upstream reply; `relay` clears it
            // once data starts flowing.
            client.soTimeout = 5_000
            SocksWire.authenticateServer(client, password)
            val header = SocksWire.read(client.getInputStream(), 3)
            // Requires version 5, a reserved byte of 0 and command 1 or 3; anything else throws
            // and the client is dropped without a reply.
            require(header[0].toInt() == 5 && header[2].toInt() == 0 && header[1].toInt() in listOf(1, 3))
            // The header stays in front so that `address` holds the full request passed to
            // `SocksWire.open`.
            val address = header + SocksWire.readAddress(client.getInputStream())

            // Each attempt moves on when there is no selection, when the open fails, or when
            // `relay` returns false because the route changed.
            repeat(3) {
                val selected = selection() ?: return@repeat
                val upstream = try {
                    SocksWire.open(selected.second, address)
                } catch (e: SocketTimeoutException) {
                    return
                } catch (e: Exception) {
                    rejected(selected.first, selected.second)
                    return@repeat
                }
                if (relay(client, upstream, selected.second)) return
            }
            // After three failed attempts, the client gets status 1 with an all-zero IPv4 address.
            client.getOutputStream().write(byteArrayOf(5, 1, 0, 1, 0, 0, 0, 0, 0, 0))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed handshake or relay just drops the client.
        }
    }

    /**
     * Returns true once the client has a reply, or false if the endpoint is no longer selected so
     * `serve` can retry; `use` closes upstream in every case.
     */
    private suspend fun relay(client: Socket, upstream: Socket, endpoint: ReserveEndpoint): Boolean = upstream.use { remote ->
        val header = SocksWire.read(remote.getInputStream(), 3)
        val reply = header + SocksWire.readAddress(remote.getInputStream())
        if (reply[1].toInt() != 0) {
            client.getOutputStream().write(reply)
            return true
        }
        val bridge = Bridge(endpoint, client, remote)
        // Re-checks the selection under the lock so that a concurrent `routeChanged` cannot miss
        // this bridge.
        val authorized = synchronized(routeGate) {
            if (selection()?.second == endpoint && !closed) {
                bridges += bridge
                true
            } else false
        }
        if (!authorized) return false
        try {
            client.getOutputStream().write(reply)
            client.getOutputStream().flush()
            client.soTimeout = 0
            remote.soTimeout = 0
            // Upload half-closes remote when it ends; when download ends, closing both sockets
            // unblocks upload before it is joined.
            coroutineScope {
                val upload = launch(Dispatchers.IO) {
                    try {
                        client.getInputStream().copyTo(remote.getOutputStream())
                    } finally {
                        runCatching { remote.shutdownOutput() }
                    }
                }
                try {
                    withContext(Dispatchers.IO) { remote.getInputStream().copyTo(client.getOutputStream()) }
                } finally {
                    client.close()
                    remote.close()
                    upload.cancelAndJoin()
                }
            }
        } finally {
            bridges -= bridge
        }
        true
    }

    override fun close() {
        // Setting `closed` first stops the accept loop and blocks new bridge registrations before
        // the existing sockets are closed.
        closed = true
        listener.close()
        accepting.cancel()
        clients.forEach { runCatching { it.close() } }
        bridges.forEach {
            runCatching { it.upstream.close() }
            runCatching { it.client.close() }
        }
        bridges.clear()
        clients.clear()
    }
}
