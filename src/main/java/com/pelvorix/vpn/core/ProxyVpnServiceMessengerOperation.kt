/*
 * Runs one control request received over a Messenger against the VPN service and, when a reply
 * Messenger is given, reports the outcome back to the sender. A TCP reachability probe, an offer
 * of reserve candidates and recovery through a reserve run outside the command lock and answer
 * with only success or failure. START, STOP and GUARD run under service.commands and return false
 * without acting once commandGeneration no longer equals the generation captured in issued. START
 * moves a checkpoint forward through each startup stage, so a failure is reported against the
 * stage where it happened. It also builds the reserve gateway and pool, launches the core and
 * starts the pool last.
 */
package com.pelvorix.vpn.core

import android.net.Network
import android.os.Bundle
import android.os.Message
import android.os.Messenger
import android.os.SystemClock
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.pelvorix.vpn.DistributionFeatures
import com.pelvorix.vpn.connection.ConnectionCandidate
import com.pelvorix.vpn.connection.DevelopmentServers
import com.pelvorix.vpn.connection.HotReservePool
import com.pelvorix.vpn.connection.ReserveCandidates
import com.pelvorix.vpn.connection.ReserveRouteStates
import java.net.InetSocketAddress
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock
import libXray.LibXray

/**
 * Holds one decoded request: action picks the branch, json carries its payload, poolOwner and
 * issued gate it against the service's current pool owner and command generation, and sequence is
 * echoed in every reply.
 */
@Suppress("detekt:LongMethod")
internal class ProxyVpnServiceMessengerOperation(
    private val action: Int,
    private val service: ProxyVpnService,
    private val json: String?,
    private val poolOwner: Int,
    private val issued: Int,
    private val sequence: Int,
    private val keepGuard: Boolean,
    private val reply: Messenger?
) {
    /**
     * The scope is used only for cancellation checks during START; work that must outlive this
     * call is launched on service.scope instead.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        // The probe payload needs host, port and network. A parse error, a bad port, a failed
        // protect or a failed connect all end in a false reply, because the catch takes any
        // Throwable.
        if (action == ProxyVpnService.TCP_PROBE) {
            val accepted =
                try {
                    val value = requireNotNull(json)
                    val root = JsonParser.parseString(value).asJsonObject
                    val host = root["host"].asString
                    val port = root["port"].asInt
                    require(port in 1..65535)
                    DevelopmentServers.requireTransportAllowed(host)
                    // The socket comes from the given Network handle, so it connects over that
                    // network, and it is protected so its traffic does not loop back into this
                    // VPN's own tunnel.
                    Network
                        .fromNetworkHandle(root["network"].asLong)
                        .socketFactory
                        .createSocket()
                        .use { socket ->
                            check(service.protect(socket))
                            // Connect timeout is 900 ms. The use block closes the socket whether
                            // or not the connect succeeds.
                            socket.connect(InetSocketAddress(host, port), 900)
                        }
                    true
                } catch (_: Throwable) {
                    false
                }
            // With a null reply the result is computed but discarded.
            reply?.let { sendResult(it, action, sequence, accepted, null, null) }
            return
        } else if (action == ProxyVpnService.OFFER_CANDIDATES) {
            val accepted =
                try {
                    val pool = service.reservePool
                    // Only the current pool owner may offer candidates, and the payload is capped
                    // at ReserveControlPayload.MAX_CHARACTERS before Gson parses it.
                    require(poolOwner == service.activePoolOwner && json != null && json.length <= ReserveControlPayload.MAX_CHARACTERS)
                    val candidates =
                        Gson().fromJson(json, Array<ConnectionCandidate>::class.java).toList()
                    // More than 32 candidates rejects the whole offer rather than truncating it.
                    require(candidates.size <= 32)
                    requireNotNull(pool)
                        .offerCandidates(candidates)
                    true
                } catch (_: Throwable) {
                    false
                }
            reply?.let { sendResult(it, action, sequence, accepted, null, null) }
            return
        } else if (action == ProxyVpnService.RECOVER_WITH_RESERVE) {
            val accepted =
                try {
                    // The boolean from recoverWithReserve is the reply. Unlike the two branches
                    // above, cancellation is rethrown here, so a cancelled coroutine is not
                    // reported as a plain false.
                    service.recoverWithReserve(requireNotNull(json), poolOwner, issued)
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    false
                }
            reply?.let { sendResult(it, action, sequence, accepted, null, null) }
            return
        }
        // These are written inside the locked block and read after it to build the reply.
        var controlFailure: String? = null
        var startupFailure: StartupFailure? = null
        // Starts at CLEANUP, so a failure in the initial stopCore call is attributed to cleanup
        // rather than to a later stage.
        var checkpoint = StartupCheckpoint.CLEANUP
        val success =
            service.commands.withLock {
                try {
                    // A newer command has superseded this one.
                    if (issued != service.commandGeneration.get()) return@withLock false
                    when (action) {
                        ProxyVpnService.START -> {
                            if (issued == service.commandGeneration.get()) {
                                service.diagnosticStartupFailure = null
                            }
                            // Any running core is torn down before the payload is parsed, so even
                            // a malformed START stops the previous session.
                            service.stopCore(!service.blocking)
                            checkpoint = StartupCheckpoint.PROFILE
                            // The payload is capped at 192 × 1024 characters.
                            require(json != null && json.length <= 192 * 1024)
                            val request = Gson().fromJson(json, ReserveStartRequest::class.java)
                            val primary = requireNotNull(request.primary)
                            service.validatePrimary(primary)
                            checkpoint = StartupCheckpoint.LIFETIME
                            service.retainTunnel()
                            checkpoint = StartupCheckpoint.NETWORK
                            // Waits for a physical network key while the generation stays current.
                            // A null result makes requireNotNull throw, which is recorded at the
                            // NETWORK checkpoint.
                            requireNotNull(
                                awaitProxyPhysicalPath(
                                    { service.physicalSnapshots.current()?.key },
                                    { issued == service.commandGeneration.get() }
                                )
                            ) { "Нет доступной физической сети" }
                            // The wait may suspend, so cancellation and supersession are checked
                            // again before native code is touched.
                            scope.ensureActive()
                            check(issued == service.commandGeneration.get())
                            checkpoint = StartupCheckpoint.NATIVE
                            // A LinkageError from native loading here is caught by the second
                            // handler, and loaded is not set.
                            LibXray.touch()
                            service.loaded = true
                            LibXray.registerDialerController(service.controller)
                            checkpoint = StartupCheckpoint.TUN
                            service.ensureTun()
                            service.coreStarted = true
                            checkpoint = StartupCheckpoint.CORE
                            service.coreTun =
                                DistributionFeatures.coreDescriptor(service, service.tun!!) {
                                    service.bandwidthBridge = it
                                }
                            // The requested reserve count is clamped to 0..2, so 5 becomes 2 and
                            // -1 becomes 0.
                            val requested = request.reserveCount.coerceIn(0, 2)
                            val candidates =
                                ReserveCandidates.choose(
                                    primary,
                                    (request.candidates ?: emptyList()) + primary
                                )
                            // Declared lateinit so the state callback below can refer to its own
                            // pool and compare it by identity.
                            lateinit var pool: HotReservePool<ConnectionCandidate, ReserveEndpoint>
                            // The gateway reads the selection and reports rejects through
                            // service.reservePool at call time, so it follows whichever pool is
                            // installed, not a captured one.
                            val gateway =
                                ReserveVlessGateway(
                                    service.scope,
                                    { service.reservePool?.selection },
                                    { candidate, endpoint -> service.reservePool?.reject(candidate, endpoint) }
                                )
                            service.switchGateway = gateway
                            pool =
                                HotReservePool(
                                    candidates,
                                    { it.key },
                                    requested,
                                    service.reserveNetworkKeyFunction(),
                                    { SystemClock.elapsedRealtime() },
                                    service::startSlot,
                                    service::probeSlotCandidate,
                                    service::stopSlot,
                                    concurrentKey = ReserveCandidates.identityFunction(),
                                    separationKey = service.reserveCityFunction(),
                                    preference = ReserveCandidates.diversityPreferenceFunction(),
                                    confirm = service::confirmCandidateAt
                                ) { selected, ready, checking ->
                                    // Only the pool that is still installed may publish its state.
                                    if (service.reservePool === pool) {
                                        // Diagnostic snapshot of this pool's selection, ready
                                        // routes and checking flag.
                                        val state =
                                            mapOf(
                                                "active" to true,
                                                "owner" to sequence,
                                                "selected" to selected?.let { ReserveRouteStates.from(it) },
                                                "readyRoutes" to ready.mapNotNull { ReserveRouteStates.from(it) },
                                                "ready" to ready.size,
                                                "requested" to requested,
                                                "checkingConnection" to checking
                                            )
                                        // The snapshot is replaced only while it still belongs to
                                        // this sequence and this pool, so a later START's state is
                                        // never overwritten by an older pool.
                                        service.diagnosticPoolState.updateAndGet { current ->
                                            if (current["owner"] == sequence && service.reservePool === pool) {
                                                state
                                            } else {
                                                current
                                            }
                                        }
                                        // The gateway is told the endpoint half of the current
                                        // selection on every state change.
                                        gateway.routeChanged(pool.selection?.second)
                                        // Send failures to the client are swallowed so that a dead
                                        // client cannot break the pool's callback.
                                        runCatching {
                                            reply?.send(
                                                Message.obtain(null, ProxyVpnService.POOL_STATE, sequence, 0).apply {
                                                    data =
                                                        Bundle().apply {
                                                            putString("selected", selected?.key)
                                                            putInt("ready", ready.size)
                                                            putInt("requested", requested)
                                                            putString("readyRoutes", ReserveRouteStates.encode(ready))
                                                            putBoolean("needsCandidates", pool.needsCandidates)
                                                            putBoolean("checkingConnection", checking)
                                                        }
                                                }
                                            )
                                        }
                                    }
                                }
                            // The pool is installed before activePoolOwner is set.
                            // OFFER_CANDIDATES compares against activePoolOwner, so offers for
                            // this sequence are accepted only from here on.
                            service.reservePool = pool
                            // Seeds the diagnostic state with zero ready routes until the pool's
                            // first callback.
                            service.diagnosticPoolState.set(
                                mapOf(
                                    "active" to true,
                                    "owner" to sequence,
                                    "ready" to 0,
                                    "requested" to requested
                                )
                            )
                            service.activePoolOwner = sequence
                            val tunnel = service.coreTun!!
                            // The core is launched with a configuration built from the TUN
                            // descriptor and the gateway's port and uuid, so core traffic is
                            // routed through the gateway.
                            service.invoke(
                                "runXray",
                                mapOf(
                                    "xrayJson" to
                                        XrayConfiguration
                                            .forSwitchTun(
                                                tunnel.fd,
                                                gateway.port,
                                                gateway.uuid
                                            )
                                )
                            )
                            checkpoint = StartupCheckpoint.TRANSPORT
                            // The pool runs on service.scope, so it keeps working after this
                            // operation returns.
                            pool.start(primary, service.scope)
                            scope.ensureActive()
                            // A START superseded during setup throws here, and the handler below
                            // stops the core it just launched.
                            check(issued == service.commandGeneration.get())
                            true
                        }
                        ProxyVpnService.STOP -> {
                            // keepGuard decides the end state: true keeps a blocking TUN up, false
                            // releases the service lifetime.
                            service.stopCore(!keepGuard)
                            service.blocking = keepGuard
                            if (keepGuard) {
                                service.ensureTun()
                            } else {
                                service.releaseLifetime()
                            }
                            true
                        }
                        ProxyVpnService.GUARD -> {
                            // Retains the tunnel and marks blocking before stopping the core, so
                            // the TUN brought up by ensureTun blocks traffic.
                            service.retainTunnel()
                            service.blocking = true
                            service.stopCore(false)
                            service.ensureTun()
                            true
                        }
                        else -> true
                    }
                } catch (error: Exception) {
                    if (action == ProxyVpnService.START) {
                        startupFailure = startupFailureAt(checkpoint, error)
                    }
                    controlFailure = service.cleanupPhase + "_" + error.javaClass.simpleName
                    runCatching { service.stopCore(!service.blocking) }
                    false
                } catch (error: LinkageError) {
                    if (action == ProxyVpnService.START) {
                        startupFailure = startupFailureAt(checkpoint, error)
                    }
                    runCatching { service.stopCore(!service.blocking) }
                    false
                }
            }
        // Only a still-current START publishes its outcome, and a successful start clears it to
        // null.
        if (action == ProxyVpnService.START && issued == service.commandGeneration.get()) {
            service.diagnosticStartupFailure = startupFailure
        }
        reply?.let {
            sendResult(
                it,
                action,
                sequence,
                success,
                controlFailure,
                startupFailure
            )
        }
    }

    /**
     * Encodes the reply as what = action, arg1 = sequence and arg2 = 1 or 0. A Bundle is attached
     * only when there is failure detail, and send errors are swallowed.
     */
    private fun sendResult(
        messenger: Messenger,
        what: Int,
        seq: Int,
        success: Boolean,
        cleanup: String?,
        startupFailure: StartupFailure?
    ) {
        runCatching {
            val response =
                Message.obtain(null, what, seq, if (success) 1 else 0)
            if (cleanup != null || startupFailure != null) {
                response.data =
                    Bundle().apply {
                        cleanup?.let { putString("control_failure", it) }
                        startupFailure?.let {
                            putString("startup_failure", it.wire)
                        }
                    }
            }
            messenger.send(response)
        }
    }
}
