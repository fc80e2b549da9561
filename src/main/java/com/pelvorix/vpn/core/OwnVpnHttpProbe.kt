/*
 * Finds the public IPv4 address that this app's own VPN tunnel exits from, by asking two observer
 * hosts over HTTPS on sockets bound to the VPN network. ipv4 resolves the network when it is
 * called and hands two lookups, plus an optional set of expected addresses, to hedgedIpProof. Each
 * lookup sends a raw HTTP/1.1 GET over TLS and lets ReserveHttpResponse parse the answer.
 * ownedVpnNetwork picks the network: VPN transports owned by this process's uid, narrowed by
 * OwnVpnNetworkSelection against the active network's handle.
 */
package com.pelvorix.vpn.core

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Process
import com.pelvorix.vpn.connection.OwnVpnNetworkSelection
import com.pelvorix.vpn.connection.hedgedIpProof
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Asks the exit-address observers over HTTPS, through this app's own VPN network, for the public
 * IPv4 address the tunnel leaves from. Null when there is no such network or no observer answers.
 */
class OwnVpnHttpProbe(private val network: () -> Network?) {
    suspend fun ipv4(expected: Set<String>? = null): String? {
        // With no owned VPN network there is nothing to probe, so it returns null without opening
        // a socket.
        val vpn = network() ?: return null
        return hedgedIpProof(
            { lookup(vpn, ReserveHttpsProbe.Observer.PRIMARY.host) },
            { lookup(vpn, ReserveHttpsProbe.Observer.INDEPENDENT.host) },
            expected,
        )
    }

    private suspend fun lookup(network: Network, host: String): String? =
        suspendCancellableCoroutine { continuation ->
            val socketRef = AtomicReference<Socket?>()
            // Blocking socket calls run detached; cancellation closes the socket to unblock them.
            val job = CoroutineScope(Dispatchers.IO).launch {
                val address = try {
                    // The network's socketFactory binds the socket to the VPN. The reference is
                    // stored before connect, so a cancel can close it mid-connect.
                    network.socketFactory.createSocket().also(socketRef::set).use { socket ->
                        if (!continuation.isActive) socket.close()
                        // Resolves the host through the VPN network's DNS and takes its first
                        // address; TIMEOUT bounds the connect.
                        socket.connect(InetSocketAddress(network.getAllByName(host).first(), 443), TIMEOUT)
                        val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
                        (factory.createSocket(socket, host, 443, true) as SSLSocket).use { tls ->
                            tls.soTimeout = TIMEOUT
                            // Enables certificate hostname checking, which a plain SSLSocket does
                            // not do on its own.
                            tls.sslParameters = tls.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
                            tls.startHandshake()
                            // Connection: close asks the server to end the connection after this
                            // one response.
                            tls.outputStream.write(
                                "GET / HTTP/1.1\r\nHost: $host\r\nConnection: close\r\nCache-Control: no-cache\r\n\r\n"
                                    .toByteArray(Charsets.UTF_8)
                            )
                            ReserveHttpResponse.ipv4(tls.inputStream)
                        }
                    }
                } catch (_: Exception) {
                    // Any failure gives null for this observer, including a timeout or a close
                    // caused by cancellation.
                    null
                }
                // Resumes only while the continuation is still active, so a cancelled lookup is
                // never resumed.
                if (continuation.isActive) continuation.resume(address)
            }
            continuation.invokeOnCancellation {
                // getAndSet(null) makes the close happen at most once, and runCatching swallows
                // errors from closing.
                runCatching { socketRef.getAndSet(null)?.close() }
                job.cancel()
            }
        }

    private companion object {
        /**
         * Milliseconds as an Int, the type that both connect and soTimeout take.
         */
        const val TIMEOUT = ReserveHttpsProbe.TIMEOUT_MILLIS.toInt()
    }
}

/** The VPN network of this app's own VPN service, chosen by [OwnVpnNetworkSelection]. */
fun ownedVpnNetwork(connectivity: ConnectivityManager): Network? {
    // Keeps networks whose capabilities show a VPN transport owned by this process. Networks with
    // null capabilities are dropped.
    val owned = connectivity.allNetworks.filter { network ->
        connectivity.getNetworkCapabilities(network)?.let {
            it.hasTransport(NetworkCapabilities.TRANSPORT_VPN) && it.ownerUid == Process.myUid()
        } == true
    }
    // Selection works on handles, and a null choice means there is no network to use.
    val handle = OwnVpnNetworkSelection.choose(
        owned.map { it.networkHandle },
        connectivity.activeNetwork?.networkHandle,
    ) ?: return null
    // Maps the chosen handle back to its Network object.
    return owned.first { it.networkHandle == handle }
}
