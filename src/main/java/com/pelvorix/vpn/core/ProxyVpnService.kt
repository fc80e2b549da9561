/*
 * Runs the VPN service that owns the tun interface, the native core started through LibXray, three
 * transport slots and a hot reserve pool of connection candidates, and is steered by a Messenger
 * bound with the CONTROL action. Each message is handled on the main looper, which reads or bumps
 * commandGeneration and launches a ProxyVpnServiceMessengerOperation on an IO scope. Physical
 * network callbacks feed PhysicalNetworkSnapshots, whose current key gates warm reserve recovery
 * and is reported by dump together with a bounded probe history. Teardown goes through stopCore
 * and stopNativeCore, which close resources in a fixed order and record cleanupPhase so a failure
 * can be reported by the step it happened in.
 */
package com.pelvorix.vpn.core

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import android.os.SystemClock

import androidx.core.content.ContextCompat

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.pelvorix.vpn.connection.ConnectionCandidate
import com.pelvorix.vpn.connection.ExpectedExit
import com.pelvorix.vpn.connection.HotReservePool
import com.pelvorix.vpn.connection.PhysicalNetworkSnapshots
import com.pelvorix.vpn.connection.ReserveCandidates
import com.pelvorix.vpn.connection.ReserveRouteStates
import com.pelvorix.vpn.connection.VpnDisclosureConsent
import com.pelvorix.vpn.routing.SplitTunnelRouting
import com.pelvorix.vpn.routing.SplitTunnelSnapshot

import java.io.FileDescriptor
import java.io.PrintWriter
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import libXray.DialerController
import libXray.LibXray

open class ProxyVpnService : VpnService() {
    companion object {
        /**
         * Only a bind intent with this action gets the control messenger; any other bind falls
         * through to the VpnService default.
         */
        const val CONTROL = "com.pelvorix.vpn.PROXY_CONTROL"
        const val START = 1
        const val STOP = 2
        const val REVOKED = 3
        const val GUARD = 4
        const val TCP_PROBE = 5
        const val POOL_STATE = 6
        const val OFFER_CANDIDATES = 7
        const val RECOVER_WITH_RESERVE = 8
    }

    /**
     * The established VPN interface; coreTun is a separate descriptor handed to the core and
     * closed before the bandwidth bridge during teardown.
     */
    internal var tun: ParcelFileDescriptor? = null
    private var tunRouting: SplitTunnelSnapshot? = null
    internal var coreTun: ParcelFileDescriptor? = null
    private var client: Messenger? = null
    internal var blocking = false
    /**
     * True once a foreground start has been issued, so retainTunnel does not issue another until
     * releaseLifetime clears it.
     */
    private var retained = false
    internal var coreStarted = false
    internal var bandwidthBridge: AutoCloseable? = null
    internal var switchGateway: ReserveVlessGateway<ConnectionCandidate>? = null
    /**
     * Volatile because these are set on the main looper but cleared from job completion handlers
     * running on IO threads.
     */
    @Volatile private var starting: Job? = null
    @Volatile private var warming: Job? = null
    internal var loaded = false
    /**
     * Holds at most 64 probe entries, oldest dropped first; its monitor also guards probeCounts,
     * which keeps running totals per outcome and is never trimmed.
     */
    private val probeHistory = ArrayDeque<Map<String, Any?>>()
    private val probeCounts = linkedMapOf<String, Long>()
    @Volatile internal var diagnosticStartupFailure: StartupFailure? = null
    private val diagnosticNetworkLock = Any()
    private var diagnosticNetworkKey: String? = null
    private var diagnosticNetworkRevision = 0L
    private var physicalCallbacksRegistered = false

    override fun dump(
        fd: FileDescriptor,
        writer: PrintWriter,
        args: Array<out String>?,
    ) {
        // The routing probe is started before the snapshot below is read.
        if (args?.contains("verify-routing") == true) {
            routingProbe.start()
        }
        // Reading the revision here also advances it if the physical network changed since the
        // last read.
        writer.println(Gson().toJson(mapOf(
            "pool" to diagnosticPoolState.get(),
            "routing" to tunRouting?.let { mapOf("lanDirect" to it.policy.bypassLan) },
            "routingCounters" to switchGateway?.directState(),
            "routingProbe" to routingProbe.snapshot(), "startupFailure" to diagnosticStartupFailure?.wire,
            "physicalNetworkRevision" to diagnosticPhysicalRevision(),
            "physicalNetworkPresent" to (physicalKey != null),
            "probeCounts" to synchronized(probeHistory) { probeCounts.toMap() },
            "probes" to synchronized(probeHistory) { probeHistory.toList() },
        )))
    }

    // Counts how often the selected physical network has changed since it was last checked.
    private fun diagnosticPhysicalRevision() = synchronized(diagnosticNetworkLock) {
        // Example: last seen key A with revision 5; if the key is now B this returns 6, if still A
        // it returns 5; a change to null after losing the network counts too.
        val current = physicalKey
        if (current != diagnosticNetworkKey) {
            diagnosticNetworkKey = current
            diagnosticNetworkRevision++
        }
        diagnosticNetworkRevision
    }
    /**
     * SupervisorJob keeps one failing command job from cancelling the scope; the scope is
     * cancelled only in onDestroy.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val commands = Mutex()
    /**
     * Names the last teardown step reached, so onRevoke can report a failure such as the phase
     * name joined to the exception class name.
     */
    internal var cleanupPhase = "idle"
    @Volatile internal var reservePool: HotReservePool<ConnectionCandidate, ReserveEndpoint>? = null
    internal val diagnosticPoolState =
        AtomicReference<Map<String, Any?>>(mapOf("active" to false))
    /**
     * Written by the snapshot listener set up in onCreate and cleared in onDestroy; null means no
     * physical network is selected.
     */
    @Volatile private var physicalKey: String? = null
    /**
     * Callbacks arrive on the main looper and only forward each event to physicalSnapshots, which
     * is assigned in onCreate before this callback is registered.
     */
    private val physicalCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = physicalSnapshots.onAvailable(network)

        override fun onLost(network: Network) = physicalSnapshots.onLost(network)

        override fun onCapabilitiesChanged(
            network: Network,
            capabilities: NetworkCapabilities,
        ) = physicalSnapshots.onCapabilitiesChanged(network, capabilities)

        override fun onLinkPropertiesChanged(
            network: Network,
            properties: LinkProperties,
        ) = physicalSnapshots.onLinkPropertiesChanged(network, properties)

        override fun onBlockedStatusChanged(network: Network, blocked: Boolean) =
            physicalSnapshots.onBlockedStatusChanged(network, blocked)
    }
    internal lateinit var physicalSnapshots: PhysicalNetworkSnapshots
    internal val commandGeneration = AtomicInteger()
    internal val wholeTunnelProbe by lazy { OwnVpnHttpProbe { ownedVpnNetwork(getSystemService(ConnectivityManager::class.java)) } }

    /**
     * The physical lookup checks initialization because the lateinit snapshots are only assigned
     * in onCreate.
     */
    private val routingProbe by lazy {
        RoutingBypassProbe(
            ownedVpn = { ownedVpnNetwork(getSystemService(ConnectivityManager::class.java)) },
            physical = {
                if (::physicalSnapshots.isInitialized) {
                    physicalSnapshots.current()?.let { Network.fromNetworkHandle(it.handle) }
                } else {
                    null
                }
            },
            scope = scope,
        )
    }

    /**
     * -1 means no command owns the pool; stopCore resets it to this value.
     */
    @Volatile internal var activePoolOwner = -1
    /**
     * Creates slots with indices 0, 1 and 2; an endpoint lost by any slot is rejected from
     * whichever pool is current at that moment, and ignored if there is none.
     */
    internal val slots: List<TransportSlotClient> by lazy {
        (0..2).map { index -> createSlot(index).also { slot ->
            slot.onLost = { endpoint ->
                reservePool?.rejectEndpoint(endpoint)
            }
        } }
    }

    protected open fun createSlot(index: Int): TransportSlotClient = TransportSlotClient(this, index)

    internal open fun reserveCity(candidate: ConnectionCandidate) = ReserveCandidates.city(candidate)

    private val extraTransport = ExtraTransport(this)

    override fun onCreate() {
        super.onCreate()
        // The listener refreshes physicalKey whenever the current snapshot changes.
        physicalSnapshots = PhysicalNetworkSnapshots(
            getSystemService(ConnectivityManager::class.java)!!,
        ) { physicalKey = physicalSnapshots.current()?.key }
        physicalSnapshots.start()
        val manager = getSystemService(ConnectivityManager::class.java)!!
        // Only internet-capable non-VPN networks are tracked, so the service's own tun never
        // appears as the physical network.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        manager.registerNetworkCallback(request, physicalCallback, Handler(Looper.getMainLooper()))
        physicalCallbacksRegistered = true
    }

    internal fun retainTunnel() {
        if (retained) return
        // Starting itself as a foreground service keeps the process alive while no client is
        // bound.
        ContextCompat.startForegroundService(this, Intent(this, javaClass))
        retained = true
    }

    internal fun releaseLifetime() {
        retained = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Reached both from retainTunnel and from a system restart of the sticky service;
     * startForeground runs first so the foreground start is satisfied before any other work.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel("melissa_vpn_channel", "ВЧС-соединение", NotificationManager.IMPORTANCE_LOW))
        startForeground(VpnNotifications.ID, VpnNotifications.create(this, "ВЧС: защита трафика"))
        retained = true
        // The outer check avoids launching a job; the inner check under the command mutex repeats
        // it because a control command may have set up a client or tun in the meantime.
        if (client == null && tun == null) scope.launch {
            commands.withLock {
                if (client == null && tun == null) {
                    // A restart only restores the tunnel when a connection was requested and
                    // disclosure consent allows it; otherwise the service stops itself.
                    if (!getSharedPreferences("connection_preferences", MODE_PRIVATE)
                            .getBoolean("connection_requested", false) ||
                        !VpnDisclosureConsent.mayStartVpn(this@ProxyVpnService)
                    ) { releaseLifetime(); return@withLock }
                    blocking = true
                    val configured = runCatching { ensureTun(); true }
                    if (configured.isFailure) { releaseLifetime(); return@withLock }
                    // Restoration is handed to MelissaVpnService with the RESTORE action; a
                    // failure to start it is ignored.
                    runCatching {
                        ContextCompat.startForegroundService(
                            this@ProxyVpnService,
                            Intent(this@ProxyVpnService, MelissaVpnService::class.java)
                                .setAction("com.pelvorix.vpn.RESTORE"),
                        )
                    }
                }
            }
        }
        // Sticky, so the system may recreate the service and call this again with a null intent.
        return START_STICKY
    }

    /**
     * Does nothing if a tun already exists; a non-null prepare result means VPN permission is not
     * granted, so it throws instead of building.
     */
    internal fun ensureTun() {
        if (tun != null) return
        if (prepare(this) != null) throw SecurityException("Требуется системное разрешение ВЧС")
        // A single /32 address, MTU 1280 and a non-blocking descriptor; split tunnel rules are
        // then applied from one snapshot.
        val builder = Builder().setSession("Ромашка ВЧС").setMtu(1280)
            .addAddress("10.78.0.2", 32).addDnsServer("1.1.1.1").setBlocking(false)
        val routing = SplitTunnelRouting(this)
        val snapshot = routing.snapshot()
        routing.apply(builder, snapshot)
        builder.setMetered(false)
        // tunRouting is stored only after establish succeeds, so dump reports the same routing
        // snapshot the interface was built with; a null from establish throws.
        tun = requireNotNull(builder.establish()); tunRouting = snapshot
    }

    override fun onBind(intent: Intent): IBinder? =
        if (intent.action == CONTROL) messenger.binder else super.onBind(intent)

    /**
     * Protects sockets opened by the core from being routed into the tun; a descriptor outside the
     * Int range is refused rather than truncated by toInt.
     */
    internal val controller = DialerController { fd ->
        fd in 0..Int.MAX_VALUE.toLong() && protect(fd.toInt())
    }

    private val messenger = Messenger(Handler(Looper.getMainLooper()) { message ->
        if (message.what !in listOf(START, STOP, GUARD, TCP_PROBE, OFFER_CANDIDATES, RECOVER_WITH_RESERVE)) return@Handler false
        val code = message.what; val arg1 = message.arg1; val replyTo = message.replyTo
        val encoded = message.data.getString("candidate")
        val owner = message.data.getInt("poolOwner", -1)
        val keepGuard = message.data.getBoolean("keepGuard", false)
        // The most recent sender becomes the client that later receives REVOKED.
        client = replyTo
        // Probe, offer and recovery commands run within the current generation; others start a new one.
        val generation = if (code in setOf(TCP_PROBE, OFFER_CANDIDATES, RECOVER_WITH_RESERVE)) {
            commandGeneration.get()
        } else {
            commandGeneration.incrementAndGet()
        }
        // Start, stop and guard commands cancel any in-flight start or warm recovery before
        // launching their own job.
        if (code in setOf(START, STOP, GUARD)) { starting?.cancel(); warming?.cancel() }
        // A second recovery while one is warming is answered at once with arg2 0 instead of
        // running concurrently.
        if (code == RECOVER_WITH_RESERVE && warming?.isActive == true) {
            runCatching { replyTo?.send(Message.obtain(null, code, arg1, 0)) }
            return@Handler true
        }
        val job = scope.launch {
            ProxyVpnServiceMessengerOperation(code, this@ProxyVpnService, encoded, owner, generation, arg1,
                keepGuard, replyTo).invoke(this)
        }
        // The completion handlers clear the reference only if it still points at this job, so an
        // older job finishing cannot erase a newer one.
        if (code == START) { starting = job; job.invokeOnCompletion {
            if (starting === job) starting = null } }
        if (code == RECOVER_WITH_RESERVE) { warming = job; job.invokeOnCompletion {
            if (warming === job) warming = null } }
        true
    })

    internal fun invoke(method: String, payload: Map<String, String> = emptyMap()) {
        // Sends an apiVersion 3 JSON request with method and payload, and throws
        // IllegalStateException when the core reports success as false.
        val response = JsonParser.parseString(LibXray.invoke(
            Gson().toJson(mapOf("apiVersion" to 3, "method" to method, "payload" to payload))
        )).asJsonObject
        check(response["success"].asBoolean) { "Ядро отклонило команду" }
    }

    internal suspend fun stopCore(releaseTun: Boolean = true) {
        // The pool and gateway are detached and the diagnostic state reset before teardown, so
        // later readers see no active pool; the native part runs NonCancellable so a cancelled
        // caller cannot interrupt it halfway.
        val pool = reservePool; activePoolOwner = -1; reservePool = null; diagnosticPoolState.set(mapOf("active" to false))
        switchGateway?.close(); switchGateway = null
        withContext(NonCancellable) {
            stopCoreAndRelease(pool, releaseTun)
        }
    }

    internal fun stopNativeCore(releaseTun: Boolean = true) {
        // Every step after stopXray runs in finally, so the extra transport, core descriptor,
        // bridge and tun are still closed if stopXray throws.
        try {
            cleanupPhase = "native_stop"
            if (loaded && coreStarted) invoke("stopXray")
        } finally {
            cleanupPhase = "extra_stop"
            extraTransport.stop(); coreStarted = false
            cleanupPhase = "core_fd_close"
            coreTun?.close(); coreTun = null
            cleanupPhase = "bridge_close"
            bandwidthBridge?.close(); bandwidthBridge = null
            // Passing false keeps the tun interface open while the core and its descriptors are
            // torn down.
            if (releaseTun) {
                cleanupPhase = "tun_close"
                tun?.close(); tun = null; tunRouting = null; blocking = false
            }
            cleanupPhase = "finished"
        }
    }

    /**
     * Runs under the command mutex, stops everything, ends the service lifetime and tells the
     * client, attaching the failing phase when teardown threw.
     */
    override fun onRevoke() {
        scope.launch {
            commands.withLock {
                val failure = runCatching { stopCore() }.fold({ null }) {
                    "${cleanupPhase}_${it::class.java.simpleName}"
                }
                releaseLifetime()
                runCatching {
                    client?.send(Message.obtain(null, REVOKED).apply {
                        if (failure != null) data = Bundle().apply { putString("control_failure", failure) }
                    })
                }
            }
        }
    }

    override fun onDestroy() {
        // Bumping the generation makes currentOwner reject any operation that started under an
        // earlier generation.
        commandGeneration.incrementAndGet(); physicalKey = null
        if (::physicalSnapshots.isInitialized) physicalSnapshots.close()
        if (physicalCallbacksRegistered) runCatching {
            getSystemService(ConnectivityManager::class.java)!!.unregisterNetworkCallback(physicalCallback)
        }
        scope.cancel(); reservePool?.cancel(); reservePool = null
        diagnosticPoolState.set(mapOf("active" to false))
        switchGateway?.close(); switchGateway = null
        slots.forEach(TransportSlotClient::release)
        // Native teardown failure is swallowed so super.onDestroy always runs.
        runCatching { stopNativeCore() }
        super.onDestroy()
    }

    internal open fun validatePrimary(candidate: ConnectionCandidate) {
        // Validation consists of building the outbound configuration; any exception it throws
        // reaches the caller.
        XrayConfiguration.outbound(candidate)
    }

    internal open suspend fun probeCandidate(candidate: ConnectionCandidate, endpoint: ReserveEndpoint) =
        recordProbe(candidate, endpoint, independent = false)

    internal open suspend fun confirmCandidate(candidate: ConnectionCandidate, endpoint: ReserveEndpoint) =
        recordProbe(candidate, endpoint, independent = true)

    private suspend fun recordProbe(
        candidate: ConnectionCandidate, endpoint: ReserveEndpoint, independent: Boolean,
    ): Boolean {
        // The pool is captured before probing so a mismatch is rejected in the pool current at the
        // start, even if it is replaced during the probe.
        val pool = reservePool
        val startedAt = SystemClock.elapsedRealtime()
        val phaseDiagnostics = ProbePhaseDiagnostics(
            setOf(ProbePhaseDiagnostics.Observer.PRIMARY, ProbePhaseDiagnostics.Observer.INDEPENDENT),
            { SystemClock.elapsedRealtime() })
        // A probe exceeding the HTTPS probe timeout is recorded as TIMEOUT.
        val outcome = withTimeoutOrNull(ReserveHttpsProbe.TIMEOUT_MILLIS) {
            recordProbeOutcome(independent, endpoint, candidate, phaseDiagnostics)
        } ?: ReserveProbeOutcome.TIMEOUT
        val entry = mapOf(
            "atElapsedMs" to SystemClock.elapsedRealtime(), "durationMs" to SystemClock.elapsedRealtime() - startedAt,
            "networkRevision" to diagnosticPhysicalRevision(), "route" to ReserveRouteStates.from(candidate),
            "outcome" to outcome.name,
            "observer" to if (independent) "independent_confirmation" else "hedged",
            "observerPhases" to phaseDiagnostics.freeze(),
        )
        synchronized(probeHistory) {
            if (probeHistory.size >= 64) probeHistory.removeFirst()
            probeHistory.addLast(entry); probeCounts[outcome.name] = (probeCounts[outcome.name] ?: 0L) + 1
        }
        // Only an exit mismatch rejects the candidate endpoint; every other non-success outcome
        // just returns false.
        if (outcome == ReserveProbeOutcome.EXIT_MISMATCH && pool != null) pool.reject(candidate, endpoint)
        return outcome == ReserveProbeOutcome.SUCCESS
    }

    internal open fun expectedExits(candidate: ConnectionCandidate) = ExpectedExit.hosts(candidate)

    internal suspend fun recoverWithReserve(json: String, poolOwner: Int, generation: Int): Boolean {
        // The request is decoded against the current clock and physical network key, which
        // currentOwner later compares.
        val request = WarmReserveRecoveryControl.decode(
            json, SystemClock.elapsedRealtime(), WarmReserveRecoveryControl.network(physicalKey),
        )
        val pool = reservePool ?: return false
        if (!currentOwner(pool, poolOwner, generation, request)) return false
        // Example: deadline at 10000 ms elapsed and now 9400 gives a 600 ms budget; at or past the
        // deadline it returns false without trying, and running out of budget also yields false.
        val remaining = request.deadlineElapsed - SystemClock.elapsedRealtime()
        if (remaining <= 0) return false
        return withTimeoutOrNull(remaining) {
            runWarmReserveRecovery(pool, request, poolOwner, generation)
        } ?: false
    }

    /**
     * True only while this pool is still current, the owner and generation match, and the physical
     * network equals the one captured in the request.
     */
    internal fun currentOwner(
        pool: HotReservePool<ConnectionCandidate, ReserveEndpoint>, owner: Int,
        generation: Int, request: WarmReserveRecoveryRequest,
    ) = this.reservePool === pool && activePoolOwner == owner && commandGeneration.get() == generation &&
        WarmReserveRecoveryControl.network(physicalKey) == request.network

    internal fun reserveNetworkKey(): String? = physicalKey
}
