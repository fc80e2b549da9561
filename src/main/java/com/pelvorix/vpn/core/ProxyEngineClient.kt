/*
 * Controls a bound VPN service through Messenger messages. Each control request gets a fresh id
 * and is parked in a pending map. It is sent with a reply Messenger and resolved when the
 * main-looper handler gets a matching answer or the timeout fires. Start, stop and guard requests
 * claim control ownership through controlSequence, and a start also fixes poolSequence, so replies
 * and pool updates from superseded commands are ignored. Rejections, timeouts and failures seen by
 * the current owner, a binder loss and a revocation all run loseConfirmation, which wipes cached
 * state and fails every pending command. bind() must succeed before command(), which requires a
 * non-null remote Messenger.
 */
package com.pelvorix.vpn.core

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.os.SystemClock
import com.google.gson.Gson
import com.pelvorix.vpn.connection.ConnectionCandidate
import com.pelvorix.vpn.connection.ReserveRouteState
import com.pelvorix.vpn.connection.ReserveRouteStates
import com.pelvorix.vpn.connection.WarmRecoveryResult
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class ProxyEngineClient @Inject constructor(@ApplicationContext private val context: Context) {
    /**
     * Serializes bind(): a second caller waits, then finds remote set and returns without opening
     * another ServiceConnection.
     */
    private val bindings = Mutex()

    /**
     * The current binding; callbacks arriving on any other ServiceConnection object compare
     * against this and are ignored.
     */
    @Volatile private var connection: ServiceConnection? = null

    /**
     * Set in onServiceConnected and cleared on disconnect, failed bind or unbind.
     */
    @Volatile private var remote: Messenger? = null

    /**
     * Copied from confirmation after an accepted owned command; cleared by loseConfirmation.
     */
    @Volatile var running = false
        private set

    @Volatile var blocking = false
        private set

    /**
     * Set by guard() and kept by disconnect(releaseGuard = false); connect() re-sends GUARD when
     * this is set but blocking is false.
     */
    @Volatile var guardRequested = false
        private set

    /**
     * Id of the START command that owns the pool, or -1. Pool updates apply only when their arg1
     * equals it, and the reserve loop exits once it changes.
     */
    @Volatile private var poolSequence = 0

    /**
     * Id of the latest start, stop or guard command, or -1 after a reset; compared when a reply
     * arrives to detect a newer owner.
     */
    @Volatile private var controlSequence = -1

    @Volatile var selectedCandidate: ConnectionCandidate? = null
        private set

    /**
     * Resolves candidate keys sent by the service back to ConnectionCandidate objects; an unknown
     * key yields a null selection.
     */
    @Volatile private var poolCandidates: Map<String, ConnectionCandidate> = emptyMap()

    @Volatile var readyReserves = 0
        private set

    @Volatile var requestedReserves = 0
        private set

    @Volatile var readyReserveRoutes: List<ReserveRouteState> = emptyList()
        private set

    /**
     * Reported by the service; the reserve loop offers pages only while this is true and
     * readyReserves is below requestedReserves.
     */
    @Volatile private var needsCandidates = false

    @Volatile var checkingConnection = false
        private set

    val hasControlConnection get() = connection != null

    @Volatile var onProtectionLost: (() -> Unit)? = null

    @Volatile var lastProtectionLoss: String? = null
        private set

    @Volatile var lastControlFailure: String? = null
        private set
    @Volatile var onPoolChanged: (() -> Unit)? = null
    /**
     * Command ids start at 1 because incrementAndGet runs before first use, so -1 in the sequence
     * fields never matches a live id.
     */
    private val sequence = AtomicInteger()
    /**
     * SupervisorJob keeps the scope usable after one reserve feed fails or is cancelled.
     */
    private val reserveScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var reserveFeed: Job? = null
    private data class PendingCommand(val identity: ProxyCommandIdentity, val result: CompletableDeferred<ProxyControlReply>)
    private val pending = ConcurrentHashMap<Int, PendingCommand>()
    private val confirmation = ProxyConfirmation()
    /**
     * Runs on the main looper, the same thread command() and bind() switch to, so state written
     * here is consistent with their checks.
     */
    private val replies = Messenger(Handler(Looper.getMainLooper()) { message ->
        // 6: pool state update, 3: VPN revoked, anything else answers a pending command
        if (message.what == ProxyVpnService.POOL_STATE) {
            // Updates from an older start are dropped, e.g. arg1 7 while poolSequence is 9; -1
            // after a reset drops them all.
            if (message.arg1 == poolSequence) {
                selectedCandidate = message.data.getString("selected")?.let(poolCandidates::get)
                // Counts outside 0..2 are clamped, so a reported 5 becomes 2.
                readyReserves = message.data.getInt("ready").coerceIn(0, 2)
                requestedReserves = message.data.getInt("requested").coerceIn(0, 2)
                readyReserveRoutes = ReserveRouteStates.decode(
                    message.data.getString("readyRoutes"),
                    readyReserves
                )
                // Missing flags read as false.
                needsCandidates = message.data.getBoolean("needsCandidates", false)
                checkingConnection = message.data.getBoolean("checkingConnection", false)
                onPoolChanged?.invoke()
            }
        } else if (message.what == ProxyVpnService.REVOKED) {
            loseConfirmation("vpn_revoked")
        } else pending[message.arg1]?.let { current ->
            proxyControlReply(
                expected = current.identity,
                id = message.arg1,
                action = message.what,
                currentGeneration = confirmation.generation,
                accepted = message.arg2 == 1,
                failureWire = message.data.getString("startup_failure"),
                startupAction = ProxyVpnService.START,
                currentStartupId = poolSequence,
                currentCommandId = if (setOf(ProxyVpnService.START, ProxyVpnService.STOP, ProxyVpnService.GUARD).contains(message.what)) {
                    // Owned actions are checked against the latest owner id; other actions pass
                    // the message's own id as the current one.
                    controlSequence
                } else message.arg1,
            )?.let { value ->
                if (pending.remove(message.arg1, current)) {
                    // remove(key, value) succeeds only while the entry is still this command's, so
                    // a late reply cannot complete a replaced or cleared entry. A failure string
                    // overwrites lastControlFailure only when present. A null from
                    // proxyControlReply leaves the command waiting for its timeout.
                    message.data.getString("control_failure")?.let { lastControlFailure = it }
                    current.result.complete(value)
                }
            }
        }
        /**
         * Returning true marks every message as handled.
         */
        true
    })

    /**
     * Resets all confirmed and pool state, cancels the reserve feed and rejects every pending
     * command before notifying onProtectionLost.
     */
    private fun loseConfirmation(reason: String) {
        lastProtectionLoss = reason
        confirmation.invalidate()
        running = false
        blocking = false
        // With -1 no pool update matches and the reserve loop's ownership check fails.
        poolSequence = -1
        selectedCandidate = null
        readyReserves = 0
        readyReserveRoutes = emptyList()
        checkingConnection = false
        controlSequence = -1
        reserveFeed?.cancel()
        reserveFeed = null
        // Pending START commands get StartupFailure.SERVICE, so command() turns the rejection into
        // a StartupFailureException for connect().
        pending.values.forEach {
            it.result.complete(
                ProxyControlReply(
                    false,
                    if (it.identity.action == ProxyVpnService.START) StartupFailure.SERVICE else null
                )
            )
        }
        pending.clear()
        onProtectionLost?.invoke()
    }

    /**
     * Clears pool and ownership state before binding so updates for an earlier start are dropped;
     * check throws IllegalStateException if the service rejects GUARD.
     */
    suspend fun guard() {
        controlSequence = -1
        guardRequested = true
        poolSequence = -1
        selectedCandidate = null
        readyReserves = 0
        readyReserveRoutes = emptyList()
        checkingConnection = false
        bind()
        check(command(ProxyVpnService.GUARD)) { "Не удалось включить защиту маршрута" }
    }
    suspend fun connect(
        candidate: ConnectionCandidate,
        candidates: List<ConnectionCandidate> = listOf(candidate),
        reserveCount: Int = 0,
        latestCandidates: (suspend () -> List<ConnectionCandidate>)? = null
    ) {
        // Resetting ownership first makes an older owned command still waiting for a reply see a
        // changed owner and throw if that reply is accepted.
        controlSequence = -1
        try {
            bind()
            if (guardRequested && !blocking) {
                check(command(ProxyVpnService.GUARD)) { "Не удалось восстановить защиту маршрута" }
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            throw StartupFailureException(
                if (exception is SecurityException) StartupFailure.PERMISSION else StartupFailure.SERVICE
            )
        }
        // Pool state is cleared before START so no update for the previous start is applied in
        // between.
        poolSequence = -1
        reserveFeed?.cancel()
        reserveFeed = null
        val feed = ReserveCandidateFeed(candidate, candidates)
        poolCandidates = feed.candidatesByKey
        selectedCandidate = null
        readyReserves = 0
        readyReserveRoutes = emptyList()
        checkingConnection = false
        // Only the local count is clamped: reserveCount 5 gives requestedReserves 2, while the
        // START payload receives 5.
        requestedReserves = reserveCount.coerceIn(0, 2)
        val initial = feed.nextPage()
        val request = ReserveControlPayload.start(candidate, initial, reserveCount)
        // command() sets poolSequence to the START id, so the owner read next is this start's id;
        // the start gets a 20 second timeout.
        check(command(ProxyVpnService.START, request, timeout = 20_000L)) { "Не удалось включить транспорт" }
        val owner = poolSequence
        // Without reserves no feed is started.
        reserveFeed = if (reserveCount > 0) reserveScope.launch {
            var previousCatalogue: List<ConnectionCandidate>? = null
            while (
                isActive &&
                poolSequence == owner &&
                running
            ) {
                // The delay comes first, so the first offer goes out at least two seconds after
                // the start is confirmed.
                delay(2_000L)
                if (!needsCandidates || readyReserves >= requestedReserves) continue
                // A failing catalogue source is treated as no new catalogue, and the round
                // continues with pages the feed already holds.
                val latest = try {
                    latestCandidates?.invoke()
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) {
                    null
                }
                ensureActive()
                if (poolSequence != owner || !running) return@launch
                // Reference comparison skips a catalogue list that was already appended, even if
                // its contents changed.
                val appended = latest != null && latest !== previousCatalogue &&
                    feed.appendCatalogue(latest)
                latest?.let { previousCatalogue = it }
                val page = feed.nextPage()
                val changed = appended.takeIf { it }?.let {
                    feed.candidatesByKey
                }
                // poolCandidates is replaced on the main thread, where the reply handler reads it,
                // and only if this start still owns the pool.
                val accepted = withContext(Dispatchers.Main.immediate) {
                    if (poolSequence != owner || !running) false else {
                        changed?.let { poolCandidates = it }
                        true
                    }
                }
                if (!accepted) return@launch
                try {
                    // The predicate repeats the ownership test for offerReservePage; the offer is
                    // tagged with this start's id and has a five second timeout.
                    offerReservePage({
                        poolSequence == owner && running
                    }) {
                        command(
                            ProxyVpnService.OFFER_CANDIDATES,
                            page.json,
                            timeout = 5_000L,
                            poolOwner = owner
                        )
                    }
                } catch (failure: CancellationException) {
                    throw failure
                } catch (failure: Exception) {
                    // a failed offer is retried on the next round
                }
            }
        } else null
    }
    /**
     * Sends a JSON object with host, port and network and returns only the service's acceptance;
     * it changes no ownership state.
     */
    suspend fun tcpProbe(host: String, port: Int, network: Long): Boolean {
        bind()
        val request = Gson().toJson(mapOf("host" to host, "port" to port, "network" to network))
        return command(ProxyVpnService.TCP_PROBE, request)
    }

    /**
     * With releaseGuard false the guard request survives and STOP carries keepGuard, so confirm
     * leaves blocking true and the binding is kept.
     */
    suspend fun disconnect(releaseGuard: Boolean = true) {
        controlSequence = -1
        guardRequested = !releaseGuard
        poolSequence = -1
        selectedCandidate = null
        readyReserves = 0
        readyReserveRoutes = emptyList()
        checkingConnection = false
        reserveFeed?.cancel()
        reserveFeed = null
        try {
            // STOP is sent only while a Messenger exists; an unbound client has nothing to stop.
            if (remote != null) check(command(ProxyVpnService.STOP, keepGuard = !releaseGuard)) { "Не удалось остановить транспорт" }
        } finally {
            // NonCancellable lets the unbind finish even if the caller was cancelled; while
            // blocking the binding stays open to hold the guard.
            if (!blocking) withContext(NonCancellable + Dispatchers.Main.immediate) {
                connection?.let { runCatching { context.unbindService(it) } }
                connection = null
                remote = null
            }
        }
    }

    /**
     * Returns at once when already bound; otherwise replaces any stale binding and waits up to
     * five seconds for onServiceConnected.
     */
    private suspend fun bind() = withContext(Dispatchers.Main.immediate) {
        bindings.withLock {
            if (remote != null) return@withContext
            connection?.let { runCatching { context.unbindService(it) } }
            val ready = CompletableDeferred<Unit>()
            val binding = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName, service: IBinder) {
                    // Callbacks from a replaced binding must not touch the current Messenger or
                    // state.
                    if (connection !== this) return
                    remote = Messenger(service)
                    ready.complete(Unit)
                }
                override fun onServiceDisconnected(name: ComponentName) {
                    if (connection !== this) return
                    remote = null
                    loseConfirmation("binder_disconnected")
                    // If the connection had already succeeded, this completion has no effect; it
                    // only fails a bind still waiting.
                    ready.completeExceptionally(IllegalStateException("Связь с ВЧС-службой потеряна"))
                }
                override fun onBindingDied(name: ComponentName) = onServiceDisconnected(name)
                override fun onNullBinding(name: ComponentName) {
                    ready.completeExceptionally(IllegalStateException("Нет интерфейса управления"))
                }
            }
            connection = binding
            try {
                // A false result from bindService makes check throw, which the catch below handles
                // like a timeout.
                val started = context.bindService(
                    Intent(context, ProxyVpnService::class.java).setAction("com.pelvorix.vpn.PROXY_CONTROL"),
                    binding,
                    Context.BIND_AUTO_CREATE
                )
                check(started)
                withTimeout(5_000L) { ready.await() }
            } catch (exception: Exception) {
                runCatching { context.unbindService(binding) }
                connection = null
                remote = null
                loseConfirmation("bind_failed")
                throw exception
            }
        }
    }

    /**
     * Sends one request and waits for its reply. Owned actions return the confirmation result,
     * other actions return plain acceptance, and a rejected or failed START always ends in
     * StartupFailureException.
     */
    private suspend fun command(
        action: Int,
        candidate: String? = null,
        keepGuard: Boolean = false,
        timeout: Long = 15_000,
        poolOwner: Int = poolSequence
    ): Boolean = withContext(Dispatchers.Main.immediate) {
        // The generation is captured before sending so confirm can refuse a result from before an
        // invalidation.
        val generation = confirmation.generation
        val id = sequence.incrementAndGet()
        // start (1), stop (2) and hold (4) take over control ownership
        val owned = setOf(ProxyVpnService.START, ProxyVpnService.STOP, ProxyVpnService.GUARD).contains(action)
        if (owned) controlSequence = id
        val identity = ProxyCommandIdentity(id, action, generation)
        if (action == ProxyVpnService.START) poolSequence = id
        val result = CompletableDeferred<ProxyControlReply>()
        pending[id] = PendingCommand(identity, result)
        try {
            // The action travels as what and the id as arg1, which the reply handler uses to find
            // this entry.
            val message = Message.obtain(null, action, id, 0).apply {
                replyTo = replies
                data = Bundle().apply {
                    putBoolean("keepGuard", keepGuard)
                    putInt("poolOwner", poolOwner)
                    candidate?.let { putString("candidate", it) }
                }
            }
            // requireNotNull throws IllegalArgumentException when unbound; the generic catch below
            // handles it.
            requireNotNull(remote).send(message)
            val reply = withTimeout(timeout) { result.await() }
            // A newer owned command took over: an accepted reply is discarded, and so is a
            // rejection when the newer owner is still set.
            if (owned && controlSequence != id && (reply.accepted || controlSequence >= 0)) {
                throw CancellationException("Владелец запуска изменён")
            }
            // probe (5), reserve refresh (7) and warm recovery (8) only report acceptance
            if (
                action == ProxyVpnService.TCP_PROBE ||
                action == ProxyVpnService.OFFER_CANDIDATES ||
                action == ProxyVpnService.RECOVER_WITH_RESERVE
            ) return@withContext reply.accepted
            return@withContext if (reply.accepted) {
                if (!ownsState(owned, identity)) throw CancellationException("Владелец управления изменён")
                // The third flag keeps blocking on for every accepted owned action except STOP,
                // where it follows keepGuard.
                confirmation.confirm(generation, action == ProxyVpnService.START, action != ProxyVpnService.STOP || keepGuard)
                    .also {
                        running = confirmation.running
                        blocking = confirmation.blocking
                    }
            } else {
                // Only the current owner's rejection wipes state; a non-owned rejection simply
                // returns false or fails the start.
                if (ownsState(owned, identity)) {
                    loseConfirmation("command_${action}_rejected")
                }
                if (action == ProxyVpnService.START) {
                    throw StartupFailureException(reply.startupFailure ?: StartupFailure.TRANSPORT)
                }
                false
            }
        } catch (exception: StartupFailureException) {
            throw exception
        } catch (exception: CancellationException) {
            if (ownsState(owned, identity)) {
                loseConfirmation("command_${action}_cancelled")
            }
            throw exception
        } catch (exception: Exception) {
            if (ownsState(owned, identity)) {
                loseConfirmation("command_${action}_${exception.javaClass.simpleName}")
            }
            // A send failure on START is reported as a SERVICE startup failure.
            if (action == ProxyVpnService.START && exception is RemoteException) {
                throw StartupFailureException(StartupFailure.SERVICE)
            }
            throw exception
        }
        finally { pending.remove(id) }
    }

    /**
     * Non-owned actions never own state; owned ones defer to ownsProxyCommand with the current
     * generation, control id and startup id.
     */
    private fun ownsState(owned: Boolean, identity: ProxyCommandIdentity): Boolean =
        owned && ownsProxyCommand(
            expected = identity,
            currentGeneration = confirmation.generation,
            currentCommandId = controlSequence,
            currentStartupId = poolSequence,
            startupAction = ProxyVpnService.START
        )

    /**
     * Asks the service to switch to a ready reserve before deadlineElapsed, checking ownership
     * before and after the request.
     */
    internal suspend fun recoverWithReserve(
        expectedCandidate: String,
        network: String,
        deadlineElapsed: Long
    ): WarmRecoveryResult {
        val owner = poolSequence
        val generation = confirmation.generation
        // A missing start, a different selected candidate, no ready reserve or an expired deadline
        // each return before anything is sent.
        if (!running || owner < 0) return WarmRecoveryResult.OWNER_CHANGED
        if (selectedCandidate?.key != expectedCandidate) return WarmRecoveryResult.OWNER_CHANGED
        if (readyReserves <= 0) return WarmRecoveryResult.NOT_AVAILABLE
        val remaining = deadlineElapsed - SystemClock.elapsedRealtime()
        if (remaining <= 0) return WarmRecoveryResult.EXHAUSTED
        val request = WarmReserveRecoveryControl.encode(
            expectedCandidate = expectedCandidate,
            network = network,
            deadlineElapsed = deadlineElapsed
        )
        // The wait allows two seconds beyond the remaining time: a deadline 3000 ms away gives a
        // 5000 ms timeout.
        val recovered = command(
            ProxyVpnService.RECOVER_WITH_RESERVE,
            request,
            timeout = 2_000L + remaining,
            poolOwner = owner
        )
        // A stop, a new start or an invalidation during the request makes the result meaningless
        // to the caller.
        if (
            !running ||
            poolSequence != owner ||
            confirmation.generation != generation
        ) return WarmRecoveryResult.OWNER_CHANGED
        // Success needs acceptance plus a pool update that moved the selection off
        // expectedCandidate and is no longer checking the connection.
        return if (
            recovered &&
            selectedCandidate?.key != null &&
            selectedCandidate?.key != expectedCandidate &&
            !checkingConnection
        ) WarmRecoveryResult.RECOVERED else WarmRecoveryResult.EXHAUSTED
    }
}
