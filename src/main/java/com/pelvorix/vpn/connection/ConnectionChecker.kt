/*
 * Decides whether VPN servers can be reached and whether traffic gets through the app's own VPN.
 * Reachability checks run over a chosen physical, non-VPN network and are cached under a key made
 * from that network's identity, host and port. Physical network tracking is held by one owner at a
 * time: beginPhysicalNetworkTracking returns a token, and network callbacks and
 * endPhysicalNetworkTracking take effect only while that token is current. When tracking is
 * active, the tracked snapshots decide the network and key; otherwise they are computed from
 * ConnectivityManager each time. testConnection races two HTTP 204 probes sent over the VPN
 * network.
 */
package com.pelvorix.vpn.connection

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock
import com.pelvorix.vpn.core.OwnVpnHttpProbe
import com.pelvorix.vpn.core.ownedVpnNetwork
import com.pelvorix.vpn.core.ProxyEngineClient
import com.pelvorix.vpn.data.model.ServerConfig
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import java.net.Proxy
import java.util.ArrayDeque
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.EventListener
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * A singleton, so the reachability cache, the tracking owner and the last selected network are
 * shared by every caller. Callers must pair each beginPhysicalNetworkTracking with an
 * endPhysicalNetworkTracking using the token it returned.
 */
@Singleton
class ConnectionChecker @Inject constructor(
    @ApplicationContext context: Context,
    private val proxyProvider: Provider<ProxyEngineClient>
) {
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)
    /**
     * Results are stored by "networkKey/host/port" strings, so they stay apart for each physical
     * network identity.
     */
    private val reachability = TcpReachabilityCache()
    @Volatile private var physicalSnapshots: PhysicalNetworkSnapshots? = null
    private val physicalTrackingLock = Any()
    /**
     * Zero means no owner. Sequences start at 1, so a token of 0 never matches.
     */
    @Volatile private var physicalTrackingOwner = 0L
    private var physicalTrackingSequence = 0L
    /**
     * Written as a side effect of every underlyingNetwork call, including null when nothing is
     * found. affectsSelectedNetwork reads it.
     */
    @Volatile private var selectedPhysicalNetwork: Network? = null
    private val probeFailures = ArrayDeque<Map<String, Any?>>()
    private val ownVpnHttp = OwnVpnHttpProbe(::vpnNetwork)

    /**
     * Copies the deque under its own lock, so callers get a snapshot that later changes won't
     * alter.
     */
    fun recentProbeFailures(): List<Map<String, Any?>> =
        synchronized(probeFailures) { probeFailures.toList() }

    /**
     * Returns null when there is no physical network, when the network or its key changed during
     * the probe, or when the cache's record call declines the result. Otherwise it returns the
     * cached or freshly probed answer.
     */
    suspend fun tcpReachable(candidate: ConnectionCandidate): Boolean? {
        DevelopmentServers.requireTransportAllowed(candidate.server.host)
        // The revision is taken before the probe, so the result is recorded against the cache
        // state that was current when the probe began.
        val revision = reachability.snapshot()
        val network = underlyingNetwork() ?: return null
        val networkKey = physicalNetworkKey(network)
        // For example, a host of example.com on port 443 gives "<networkKey>/example.com/443".
        val key = "$networkKey/${candidate.server.host}/${candidate.transport.port}"
        reachability.get(key, revision, SystemClock.elapsedRealtime())?.let { return it }
        val reachable = proxyProvider.get().tcpProbe(
            candidate.server.host,
            candidate.transport.port,
            network.networkHandle
        )
        // If the caller was cancelled during the probe, this throws before anything is recorded.
        currentCoroutineContext().ensureActive()
        // A result measured on a network that has since changed is discarded.
        if (underlyingNetwork() != network || physicalNetworkKey(network) != networkKey) return null
        // The result is returned only when record returns true for it, so a rejected write yields
        // null rather than an uncached value.
        return reachable.takeIf {
            reachability.record(key, revision, it, SystemClock.elapsedRealtime())
        }
    }

    fun invalidateReachability() = reachability.invalidate()

    /**
     * The new snapshots are started before the lock is taken. The previous ones are closed after
     * it is released, so close never runs while the lock is held.
     */
    fun beginPhysicalNetworkTracking(): Long {
        val snapshots = PhysicalNetworkSnapshots(connectivity, ::invalidateReachability)
        snapshots.start()
        val sequence: Long
        val previous = synchronized(physicalTrackingLock) {
            // Each call gets a strictly larger token, so an older owner can't end or feed a newer
            // session.
            sequence = physicalTrackingSequence + 1L
            physicalTrackingSequence = sequence
            physicalSnapshots.also {
                physicalSnapshots = snapshots
                physicalTrackingOwner = sequence
            }
        }
        previous?.close()
        return sequence
    }

    fun endPhysicalNetworkTracking(owner: Long) {
        val stopped = synchronized(physicalTrackingLock) {
            // A stale token is ignored. For example, if owner 1 ends after owner 2 has begun,
            // owner 2's snapshots stay active.
            if (owner != physicalTrackingOwner) return
            physicalTrackingOwner = 0L
            physicalSnapshots.also { physicalSnapshots = null }
        }
        stopped?.close()
    }

    // Only the current tracking owner may feed network callbacks into the snapshots.
    private fun tracking(owner: Long): PhysicalNetworkSnapshots? =
        synchronized(physicalTrackingLock) {
            owner.takeIf { it != 0L && it == physicalTrackingOwner }
                ?.let { physicalSnapshots }
        }

    /**
     * Each callback returns Unit when the token isn't current, so events from a superseded session
     * are dropped.
     */
    fun onPhysicalNetworkAvailable(owner: Long, network: Network) =
        tracking(owner)?.onAvailable(network) ?: Unit

    fun onPhysicalNetworkLost(owner: Long, network: Network) =
        tracking(owner)?.onLost(network) ?: Unit

    fun onPhysicalNetworkCapabilitiesChanged(
        owner: Long,
        network: Network,
        capabilities: NetworkCapabilities
    ) = tracking(owner)?.onCapabilitiesChanged(network, capabilities) ?: Unit

    fun onPhysicalNetworkLinkPropertiesChanged(
        owner: Long,
        network: Network,
        properties: LinkProperties
    ) = tracking(owner)?.onLinkPropertiesChanged(network, properties) ?: Unit

    fun onPhysicalNetworkBlocked(owner: Long, network: Network, blocked: Boolean) =
        tracking(owner)?.onBlockedStatusChanged(network, blocked) ?: Unit

    /**
     * True when no network has been selected yet, or when the given network is the selected one.
     */
    fun affectsSelectedNetwork(network: Network): Boolean =
        selectedPhysicalNetwork == null || selectedPhysicalNetwork == network

    /**
     * Returns server ids, not hosts. A server counts as responsive when any probe of its host
     * returned true. That includes probes built for another server with the same host, so two
     * configs that share host h both pass if one probe of h succeeds.
     */
    suspend fun responsiveServers(servers: List<ServerConfig>): Set<String> = coroutineScope {
        val responsive = servers
            .let { withContext(Dispatchers.Default) { ConnectionCandidate.tcpProbes(it) } }
            .map { candidate ->
                async { candidate.server.host.takeIf { tcpReachable(candidate) == true } }
            }.awaitAll().filterNotNull().toSet()
        servers.filter { it.host in responsive }.map { it.id }.toSet()
    }

    /**
     * While tracking is active, the snapshots' current handle wins and no ConnectivityManager
     * query is made. physicalSnapshots is read once here, so a concurrent swap can't mix two
     * sessions within one call.
     */
    fun underlyingNetwork(): Network? {
        physicalSnapshots?.let { snapshots ->
            val stable = snapshots.current()?.handle?.let(Network::fromNetworkHandle)
            selectedPhysicalNetwork = stable
            return stable
        }
        // Candidates must both have internet capability and not be a VPN, which keeps the app's
        // own tunnel out.
        val underlying = connectivity.allNetworks
            .filter { network ->
                connectivity.getNetworkCapabilities(network)?.let {
                    it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                } == true
            }
        // The active network is offered as a fallback only when it passed the filter above.
        val fallback = connectivity.activeNetwork?.takeIf(underlying::contains)
        // The selector works on plain handles plus validated and Wi-Fi flags. The chosen handle is
        // then mapped back to one of the filtered Network objects.
        val network = UnderlyingNetworkSelection.choose(
            underlying.map { network ->
                val capabilities = connectivity.getNetworkCapabilities(network)
                UnderlyingPath(
                    network.networkHandle,
                    capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true,
                    capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
                )
            },
            fallback?.networkHandle
        )?.let { handle ->
            underlying.firstOrNull { it.networkHandle == handle }
        }
        selectedPhysicalNetwork = network
        return network
    }

    fun networkKey(): String? {
        // With tracking active, this returns null when the snapshots have no current network,
        // without falling back to computing one.
        physicalSnapshots?.let { return it.current()?.key }
        return underlyingNetwork()?.let { physicalNetworkKey(it) }
    }

    private fun physicalNetworkKey(network: Network): String =
        physicalNetworkKey(network, connectivity.getLinkProperties(network))

    internal fun physicalNetworkKey(
        network: Network,
        properties: LinkProperties?
    ): String {
        // The tracked key is reused only when it belongs to this exact handle. Otherwise the key
        // is built from the link properties.
        physicalSnapshots?.current()
            ?.takeIf { it.handle == network.networkHandle }
            ?.let { return it.key }
        // Null link properties give a null interface name and empty lists, so the key then rests
        // on the handle alone.
        return PhysicalNetworkIdentity.key(
            network.networkHandle,
            properties?.interfaceName,
            properties?.linkAddresses.orEmpty().map { it.toString() },
            properties?.dnsServers.orEmpty().mapNotNull { it.hostAddress },
            properties?.routes.orEmpty().map { it.toString() }
        )
    }

    fun vpnNetwork(): Network? = ownedVpnNetwork(connectivity)

    suspend fun externalIpv4(expected: Set<String>? = null): String? =
        ownVpnHttp.ipv4(expected)

    /**
     * A timeout of the whole check yields null, which compares as false. The same timeoutMillis
     * also bounds each probe's connect, read and call phases.
     */
    suspend fun testConnection(timeoutMillis: Long = 3000): Boolean =
        withTimeoutOrNull(timeoutMillis) {
            testConnectionUnbounded(timeoutMillis)
        } == true

    private suspend fun testConnectionUnbounded(timeoutMillis: Long): Boolean = coroutineScope {
        // Without the app's VPN network there is nothing to test, so the result is false at once.
        val vpnNetwork = vpnNetwork() ?: return@coroutineScope false
        // Capacity 2 matches the two probes, so neither send can suspend after the receiver has
        // stopped reading.
        val results = Channel<Boolean>(2)
        val probes = listOf(
            "https://www.gstatic.com/generate_204",
            "https://cp.cloudflare.com/generate_204"
        ).map { url ->
            launch { results.send(probe(vpnNetwork, url, timeoutMillis)) }
        }
        try {
            repeat(probes.size) {
                // The first success wins. False comes back only after both probes have reported
                // false.
                if (results.receive()) {
                    return@coroutineScope true
                }
            }
            false
        } finally {
            // The remaining probe is cancelled; otherwise coroutineScope would wait for it before
            // returning.
            probes.forEach { it.cancel() }
        }
    }

    private suspend fun probe(
        network: Network,
        url: String,
        timeoutMillis: Long
    ): Boolean {
        // The start time and the phase, the last stage reached, are passed to probeFailed when the
        // request fails.
        val started = SystemClock.elapsedRealtime()
        var phase = "queued"
        // A fresh client is built for each probe. Its sockets and DNS lookups both go through the
        // given network, so the request cannot leave by the default route.
        val client = OkHttpClient.Builder()
            .socketFactory(network.socketFactory)
            .dns { hostname ->
                phase = "dns"
                network.getAllByName(hostname).toList().also {
                    phase = "connect"
                }
            }
            .eventListener(object : EventListener() {
                override fun secureConnectStart(call: Call) {
                    phase = "tls"
                }

                override fun requestHeadersStart(call: Call) {
                    phase = "request"
                }

                override fun responseHeadersStart(call: Call) {
                    phase = "response"
                }
            })
            .proxy(Proxy.NO_PROXY)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
            .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
            .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
            .callTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
            .build()
        return try {
            suspendCancellableCoroutine { continuation ->
                val call = client.newCall(
                    Request.Builder()
                        .url(url)
                        .header("Cache-Control", "no-cache")
                        .build()
                )
                // Cancelling the coroutine, for example when the other probe wins, cancels the
                // HTTP call.
                continuation.invokeOnCancellation { call.cancel() }
                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        probeFailed(started, url, phase, network, e, continuation.isCancelled)
                        continuation.resume(false)
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // Only status 204 counts as success. use closes the response either way.
                        continuation.resume(response.use { it.code == 204 })
                    }
                })
            }
        } finally {
            // The per-probe client is torn down on every path, so its pooled connections and
            // dispatcher threads are not left behind.
            client.connectionPool.evictAll()
            client.dispatcher.executorService.shutdown()
        }
    }

    private fun probeFailed(
        started: Long,
        url: String,
        phase: String,
        network: Network,
        error: IOException,
        cancelled: Boolean
    ) { }
}
