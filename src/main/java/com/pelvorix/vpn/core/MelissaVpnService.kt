/*
 * Runs the VPN connection as a foreground Android service. onStartCommand turns each incoming
 * intent action (restore, connect, switch, Mesh, upgrade or disconnect) into one concrete
 * connection command, which is launched through PreparedConnectionCommands and first retires the
 * command before it. Connect commands build candidate lists from ServerRepository and pass them to
 * runCandidates, which drives a ConnectionSession through RunCandidatesActions. The screen
 * receiver and the physical network callback write healthEpoch and healthWake, which the session
 * side waits on. The persisted connectionRequested flag decides whether restore, delayed recovery
 * and START_STICKY keep the service going, and a companion-held cleanupPending job makes a new
 * instance wait until the last destroyed instance's commands have ended.
 */
package com.pelvorix.vpn.core

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock

import androidx.core.content.ContextCompat

import com.google.gson.Gson
import com.pelvorix.vpn.DistributionFeatures
import com.pelvorix.vpn.connection.ConnectionCandidate
import com.pelvorix.vpn.connection.ConnectionChecker
import com.pelvorix.vpn.connection.ConnectionPreferences
import com.pelvorix.vpn.connection.ConnectionSession
import com.pelvorix.vpn.connection.ManualConnectionSelection
import com.pelvorix.vpn.connection.ServiceCommandRecovery
import com.pelvorix.vpn.connection.VpnDisclosureConsent
import com.pelvorix.vpn.data.model.ProtocolType
import com.pelvorix.vpn.data.model.ServerConfig
import com.pelvorix.vpn.data.repository.ServerRepository
import com.pelvorix.vpn.diagnostics.ConnectionDiagnostics
import com.pelvorix.vpn.diagnostics.DiagnosticsEventType
import com.pelvorix.vpn.diagnostics.DiagnosticsFailureCategory
import com.pelvorix.vpn.diagnostics.DiagnosticsNetworkType
import com.pelvorix.vpn.mesh.DirectCatalogue
import com.pelvorix.vpn.mesh.FleetStateStore
import com.pelvorix.vpn.mesh.MeshAccessCoordinator
import com.pelvorix.vpn.mesh.MeshPairCatalogue
import com.pelvorix.vpn.mesh.VpnModeRequest
import com.pelvorix.vpn.mesh.VpnRequest

import dagger.hilt.android.AndroidEntryPoint

import java.io.FileDescriptor
import java.io.PrintWriter
import java.util.ArrayDeque
import java.util.concurrent.CancellationException

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

import org.amnezia.awg.backend.GoBackend
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref

@AndroidEntryPoint
class MelissaVpnService : Hilt_MelissaVpnService() {
    @Inject lateinit var manager: VpnConnectionManager
    @Inject lateinit var checker: ConnectionChecker
    @Inject lateinit var repository: ServerRepository
    @Inject lateinit var meshAccess: MeshAccessCoordinator
    @Inject lateinit var fleetState: FleetStateStore
    @Inject lateinit var preferences: ConnectionPreferences
    /**
     * Created in onCreate rather than injected. Any use before onCreate throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var journal: ConnectionJournal

    /**
     * Work runs on the main thread with immediate dispatch, so a launch from a main-thread
     * callback runs synchronously up to its first suspension. SupervisorJob stops one failed child
     * from cancelling the others, and onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Holds the latest connection command. Each launch hands its block the previous job, and the
     * block calls retire on it before doing its own work.
     */
    private val connectionCommands = PreparedConnectionCommands()
    /**
     * Set only by revokeCallback. DISCONNECT reads it to record the stop as a PERMISSION failure
     * and to call confirmSystemRevocation after the disconnect.
     */
    internal var systemRevoked = false
    /**
     * Installed on the manager in onCreate. It clears connectionRequested before it dispatches
     * DISCONNECT, so a RESTORE that arrives in between finishes the service instead of
     * reconnecting. The disconnect goes through the service scope on the main dispatcher rather
     * than running inside the manager's call.
     */
    private val revokeCallback: () -> Unit = {
        systemRevoked = true
        preferences.rememberConnectionRequested(false)
        scope.launch {
            onStartCommand(
                Intent(this@MelissaVpnService, MelissaVpnService::class.java).setAction(ACTION_DISCONNECT),
                0,
                0
            )
        }
    }

    /**
     * Set once by the first DISCONNECT and not cleared anywhere in this class. From then on, Mesh,
     * upgrade and connect actions return at once, and scheduleRecovery does nothing.
     */
    internal var stopping = false
    /**
     * A pending delayed RESTORE started by scheduleRecovery. DISCONNECT cancels it, and so does
     * each connect command, so the old recovery cannot replace a newer choice.
     */
    private var recovery: Job? = null
    /**
     * Wall-clock milliseconds of the last onTaskRemoved. It is only reported by dump.
     */
    @Volatile private var lastTaskRemovedAt = 0L
    /**
     * True until the first onStartCommand gets past the consent, duplicate-restore and permission
     * gates. It helps detect a first command that arrives while a connection is requested but the
     * manager has no server.
     */
    private var firstCommand = true
    private var upgrade: Job? = null
    /**
     * Id of the target in the last UPGRADE_PAIR request. It is reported by dump together with
     * upgradeState and upgradeDetails.
     */
    @Volatile private var upgradeRequestId: String? = null
    /**
     * Moves from "idle" to "checking", then to "unavailable" or "accepted". "accepted" only means
     * that the pair connect intent was sent.
     */
    private var upgradeState: String = "idle"
    private var upgradeDetails: Map<String, Any?> = emptyMap()

    /**
     * Read by dump, which shows the second element as serverHost only while the first element
     * equals the current server id.
     */
    @Volatile internal var confirmedServer: Pair<String, String>? = null
    /**
     * Exit-address check that dump starts when it receives the "verify-exit" argument. The
     * notification collector reads isActive on this job to choose its text.
     */
    internal var exitCheck: Job? = null
    /**
     * Holds "state" plus the serverId and connectedSince of the connection it checked, so readers
     * can tell whether the result belongs to the live connection.
     */
    @Volatile internal var exitCheckResult: Map<String, Any?> = emptyMap()
    /**
     * Raised on screen wake and on route-key changes of the physical network, always before
     * healthWake is signalled.
     */
    @Volatile internal var healthEpoch = 0L
    @Volatile internal var lastInternetCheckAt = 0L
    /**
     * Set from keepGuard at the start of runCandidates and cleared by DISCONNECT before the
     * manager disconnects.
     */
    @Volatile internal var routeGuardRequested = false
    private var physicalNetworkCallbackRegistered = false
    /**
     * Token from beginPhysicalNetworkTracking. It is passed to every checker network callback and
     * handed back in endPhysicalNetworkTracking.
     */
    private var physicalTrackingOwner = 0L
    private var switchStarted = 0L
    /**
     * Guarded by synchronizing on the deque itself, as dump does before it copies the deque.
     */
    internal val recentAttempts = ArrayDeque<Map<String, Any>>()
    /**
     * CONFLATED: several wake signals sent before the receiver takes one collapse into a single
     * signal, and trySend never suspends. After onDestroy closes the channel, trySend fails
     * quietly instead of throwing.
     */
    internal val healthWake = Channel<Unit>(Channel.CONFLATED)
    private val healthChecks = ArrayDeque<Map<String, Any>>()
    private val healthFailures = ArrayDeque<Map<String, Any>>()
    private val recoveryDecisions = ArrayDeque<Map<String, Any>>()
    private val switchTimings = LinkedHashMap<String, Long>()

    /**
     * Reacts to screen-on and unlock only while a connection is requested. It forces a fresh
     * health epoch and wakes whatever waits on healthWake, so the link is looked at again as soon
     * as the user is back.
     */
    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only these two actions pass. The receiver is registered for exactly them, but the
            // check also covers anything else delivered to it.
            if (intent.action !in setOf(Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT) ||
                !preferences.connectionRequested()
            ) return
            healthEpoch++
            healthWake.trySend(Unit)
            journal.record("screen_wake", manager.status.value, true)
        }
    }

    /**
     * Callers test isActive on this job to learn whether a connection command is still running.
     */
    private val command: Job?
        get() = connectionCommands.latest

    override fun onCreate() {
        // Must come first, because the injected fields used below are only set during this call.
        super.onCreate()
        journal = ConnectionJournal(this)
        // The callback is installed after the journal exists, because the disconnect it triggers
        // records through the journal.
        manager.onSystemRevoked = revokeCallback
        ContextCompat.registerReceiver(
            this,
            screenReceiver,
            IntentFilter(Intent.ACTION_SCREEN_ON).apply { addAction(Intent.ACTION_USER_PRESENT) },
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // The token is taken before the callback is registered, so the first network callback
        // already passes a valid owner.
        physicalTrackingOwner = checker.beginPhysicalNetworkTracking()
        // NOT_VPN keeps this service's own tunnel out of the tracked set, so only underlying
        // networks reach the checker. With the main-looper Handler, the callbacks run on the main
        // thread, which the unlocked caches in physicalNetworkCallback rely on.
        getSystemService(ConnectivityManager::class.java).registerNetworkCallback(
            NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build(),
            physicalNetworkCallback,
            Handler(Looper.getMainLooper())
        )
        // Lets onDestroy unregister only a callback that was really registered.
        physicalNetworkCallbackRegistered = true
        journal.record("service_started", manager.status.value, preferences.connectionRequested())
        // Writes a journal entry only when the server id, the state or the checking flag changed
        // since the last recorded status. Changes to other VpnStatus fields add no entries. The
        // first emission always records, because previous starts as null.
        scope.launch {
            var previous: VpnStatus? = null
            manager.status.collect { status ->
                val last = previous
                if (last == null || status.serverId != last.serverId || status.state != last.state ||
                    status.checkingConnection != last.checkingConnection
                ) {
                    previous = status
                    journal.record("status", status, preferences.connectionRequested())
                }
            }
        }
        scope.launch { manager.status.collect(StatusFlowCollector<VpnStatus>(Ref.ObjectRef(), this@MelissaVpnService)) }
        // Creating the channel again on a later onCreate is allowed by Android and does not reset
        // a user's importance setting.
        val channel = NotificationChannel(CHANNEL_ID, "ВЧС-соединение", NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        // collectLatest drops an update that is still running when a newer status arrives. The
        // branches are tried in order: with internet ready, 1 of 3 requested reserves ready and an
        // exit check running, the first text wins over the reserve count. exitCheckResult is not a
        // flow, so a finished exit check shows only after the next status emission.
        scope.launch { manager.status.collectLatest { status ->
            val exitPassed = exitCheckResult["state"] == "succeeded" &&
                exitCheckResult["serverId"] == status.serverId &&
                exitCheckResult["connectedSince"] == status.connectedSince
            val exitRunning = exitCheck?.isActive == true
            val text = when {
                status.internetReady && !exitPassed && exitRunning ->
                    "Проверяем выход в интернет…"
                status.state == VpnState.CONNECTED && !status.internetReady && !status.checkingConnection ->
                    "Туннель работает: проверяем интернет…"
                status.internetReady && status.requestedReserves > status.readyReserves ->
                    "Подключено: готово ${status.readyReserves} из ${status.requestedReserves}"
                status.state == VpnState.CONNECTED ->
                    "Подключено к сети"
                else -> "Подключаем…"
            }
            getSystemService(NotificationManager::class.java).notify(NOTIF_ID, notification(text))
        } }
        // Polls every 2 s. If a connection is requested but connecting is no longer permitted, it
        // dispatches DISCONNECT, which clears the request at once, so later ticks do not dispatch
        // it again. The loop ends when the scope is cancelled during delay.
        scope.launch {
            while (isActive) {
                delay(2_000)
                if (preferences.connectionRequested() && !DistributionFeatures.canConnect(this@MelissaVpnService)) {
                    onStartCommand(
                        Intent(this@MelissaVpnService, MelissaVpnService::class.java)
                            .setAction(ACTION_DISCONNECT),
                        0,
                        0
                    )
                }
                manager.refreshStatistics()
            }
        }
    }

    /**
     * Gates run in order: consent, then a duplicate restore, then permission to connect. After
     * that the action is normalized twice, first resolving RESTORE or null into a pair or direct
     * connect and then mapping user connects the same way. The raw action is still kept for
     * choices that depend on it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every action except DISCONNECT stops the service when consent is missing. DISCONNECT
        // passes so that a stop still reaches its own cleanup branch.
        if (intent?.action != ACTION_DISCONNECT && !VpnDisclosureConsent.mayStartVpn(this)) {
            finishService()
            return START_NOT_STICKY
        }
        // A null intent is Android's sticky restart. Such a restart, or a RESTORE, is ignored
        // while a command is running and a connection is requested, so the live controller is not
        // replaced.
        if (intent == null || intent.action == ACTION_RESTORE) {
            if (command?.isActive == true && preferences.connectionRequested()) return START_STICKY
        }
        // Rewrites the action into DISCONNECT by calling itself with the same flags and startId.
        // The recursion ends because DISCONNECT skips this check.
        if (intent?.action != ACTION_DISCONNECT && !DistributionFeatures.canConnect(this)) {
            return onStartCommand(
                Intent(this, MelissaVpnService::class.java).setAction(ACTION_DISCONNECT),
                flags,
                startId
            )
        }
        val isFirstCommand = firstCommand
        // Cleared before any branch runs, so only this one call can see isFirstCommand as true.
        firstCommand = false
        // Runs for every action that reaches this point, DISCONNECT and ignored actions included.
        // A service started with startForegroundService must call startForeground promptly.
        startForeground(NOTIF_ID, notification("Подключение ВЧС"))
        // Defaults to "STANDARD" when no Mesh mode was saved. It is passed to
        // VpnModeRequest.direct for both the restore and the user decision.
        val meshMode = getSharedPreferences("mesh_choices", MODE_PRIVATE).getString("mode", "STANDARD")
        // Example: the first command after a restart is SWITCH while a connection is requested and
        // the manager reports no server. It is then handled as RESTORE, using the persisted pair
        // or direct target.
        val unexpectedStart = isFirstCommand &&
            preferences.connectionRequested() &&
            manager.status.value.serverId == null
        val requestedAction = intent?.action
        val effectiveAction = if (
            unexpectedStart &&
            requestedAction in setOf(ACTION_UPGRADE_PAIR, ACTION_SWITCH, ACTION_SWITCH_PROTOCOL)
        ) {
            // A redelivered command on the first start restores the persisted
            // state instead of reusing the target carried by the intent.
            ACTION_RESTORE
        } else {
            requestedAction
        }
        // A RESTORE with no remembered request, including one created above, stops the service.
        if (
            effectiveAction == ACTION_RESTORE &&
            !preferences.connectionRequested()
        ) {
            finishService()
            return START_NOT_STICKY
        }
        // Example: a null intent while a connection is requested becomes CONNECT_DIRECT or
        // CONNECT_PAIR, depending on VpnModeRequest.direct for RESTORE. With no request, action
        // stays null and the when below falls to finishService.
        val action = if (effectiveAction == null || effectiveAction == ACTION_RESTORE) {
            if (preferences.connectionRequested()) {
                if (VpnModeRequest.direct(
                        VpnRequest.RESTORE,
                        preferences.directRequested(),
                        meshMode
                    )
                ) {
                    ACTION_CONNECT_DIRECT
                } else {
                    ACTION_CONNECT_PAIR
                }
            } else null
        } else effectiveAction
        // CONNECT, SWITCH_PROTOCOL and SWITCH are resolved into the pair or direct connect by the
        // USER request. action keeps its raw value, and the connect branch still reads it to
        // detect a switch and a plain CONNECT.
        val normalAction = if (action in setOf(ACTION_CONNECT, ACTION_SWITCH_PROTOCOL, ACTION_SWITCH)) {
            if (VpnModeRequest.direct(
                    VpnRequest.USER,
                    preferences.directRequested(),
                    meshMode
                )
            ) {
                ACTION_CONNECT_DIRECT
            } else {
                ACTION_CONNECT_PAIR
            }
        } else action

        when (normalAction) {
            ACTION_CONNECT_MESH -> {
                // A Mesh connect arriving after DISCONNECT is dropped without restarting.
                if (stopping) return START_NOT_STICKY
                val profile = intent?.getStringExtra(EXTRA_MESH_PROFILE)
                val endpoint = intent?.getStringExtra(EXTRA_MESH_ENDPOINT)
                // A missing profile or endpoint fails the session immediately, with no command
                // launched.
                if (profile.isNullOrBlank() || endpoint.isNullOrBlank()) {
                    manager.fail("Профиль Mesh не получен.")
                    finishService()
                    return START_NOT_STICKY
                }
                // A Mesh session is not remembered as a requested connection.
                preferences.rememberConnectionRequested(false)
                connectionCommands.launch(scope) { previous ->
                    if (!connectionCommands.retire(previous)) return@launch
                    try {
                        val serialized = intent?.getStringExtra(EXTRA_MESH_SERVER)
                        // A serialized config from the intent is used when present. Otherwise a
                        // config is built from the endpoint and profile extras.
                        val config = if (serialized != null) {
                            Gson().fromJson(serialized, ServerConfig::class.java)
                        } else {
                            ServerConfig("mesh-fra-tyo", "Mesh", endpoint, 1, emptyList(), profile)
                        }
                        // Throws IllegalArgumentException when the decoded config's host or text
                        // differs from the extras. The generic handler below reports that as a
                        // Mesh failure.
                        require(config.host == endpoint && config.configText == profile)
                        val testProtocol = intent?.getStringExtra(EXTRA_MESH_TEST_PROTOCOL)
                        // With a test protocol name, only candidates of that transport type are
                        // kept. Without one, every candidate from the config is kept.
                        val candidates = ConnectionCandidate.from(listOf(config))
                            .filter { testProtocol == null || it.transport.type.name == testProtocol }
                            .toMutableList()
                        // Expiry in epoch seconds; ten minutes unless the intent supplies one.
                        var expiresAt = intent?.getLongExtra(EXTRA_MESH_EXPIRES, 0L)?.takeIf { it > 0L }
                            ?: (System.currentTimeMillis() / 1000 + 600)
                        // runCandidates captures the current job, which inside coroutineScope is
                        // this scope's job. The block also returns only after all children started
                        // here have finished.
                        coroutineScope {
                            manager.setTestProtocol(
                                testProtocol?.let { name -> ProtocolType.values().firstOrNull { it.name == name } }
                            )
                            runCandidates(
                                candidates,
                                sessionValid = { System.currentTimeMillis() / 1000 < expiresAt }
                            )
                        }
                    } catch (e: CancellationException) {
                        // Rethrown so that retirement by a newer command ends this one as
                        // cancellation rather than being reported as a Mesh failure.
                        throw e
                    } catch (e: Exception) {
                        manager.fail("Не удалось продолжить Mesh-подключение.")
                    } finally {
                        // A cancelled command leaves the service to its successor. Only a command
                        // that ends while still active stops the service.
                        if (isActive) finishService()
                    }
                }
            }
            ACTION_UPGRADE_PAIR -> {
                // Upgrades are ignored while stopping or while another upgrade is running. Both
                // cases return START_STICKY.
                if (stopping) return START_STICKY
                if (upgrade?.isActive == true) return START_STICKY
                // A missing or non-positive server id ends the request before any state is
                // changed.
                val targetId = intent?.getLongExtra(EXTRA_SERVER_ID, -1L)
                    ?.takeIf { it > 0 }
                    ?.toString()
                    ?: return START_STICKY
                // This job only decides whether the move is allowed. It does not go through
                // connectionCommands, so it never retires the current connection itself.
                upgrade = scope.launch {
                    upgradeRequestId = targetId
                    val servers = repository.getServers()
                    val currentStatus = manager.status.value
                    val source = servers.firstOrNull { it.id == currentStatus.serverId }
                    val target = servers.firstOrNull { it.id == targetId }
                    val sourcePair = source?.let(MeshPairCatalogue::pair)
                    val targetPair = target?.let(MeshPairCatalogue::pair)
                    // Example: a source pair with relay A and exit X and a target with relay B and
                    // exit X is permitted. Relay A to relay A, or exit X to exit Y, is not. A
                    // direct source is permitted whatever the pairs are.
                    val permittedSource = source?.let(MeshPairCatalogue::isDirect) == true ||
                        (
                            sourcePair != null &&
                                targetPair != null &&
                                sourcePair.relay != targetPair.relay &&
                                sourcePair.exit == targetPair.exit
                            )
                    val hiddenEntry = MeshPairCatalogue.entryForServer(
                        servers,
                        currentStatus.serverId,
                        fleetState.groups()
                    )
                    // Recorded before the check, so dump shows the inputs behind an "unavailable"
                    // result.
                    upgradeDetails = mapOf(
                        "source" to currentStatus.serverId,
                        "target" to targetId,
                        "sourceEntry" to sourcePair?.entry,
                        "sourceRelay" to sourcePair?.relay,
                        "sourceExit" to sourcePair?.exit,
                        "targetEntry" to targetPair?.entry,
                        "targetRelay" to targetPair?.relay,
                        "targetExit" to targetPair?.exit,
                        "resolvedEntry" to hiddenEntry,
                        "permittedSource" to permittedSource,
                        "internetReady" to currentStatus.internetReady,
                        "state" to currentStatus.state.name
                    )
                    upgradeState = "checking"
                    // Move only from a connected, ready source whose pair permits
                    // it, and only into the entry resolved for the current server.
                    if (
                        currentStatus.state != VpnState.CONNECTED ||
                        !currentStatus.internetReady ||
                        !permittedSource ||
                        hiddenEntry == null ||
                        targetPair?.entry != hiddenEntry
                    ) {
                        upgradeState = "unavailable"
                        return@launch
                    }
                    // The move itself runs as a regular pair connection command.
                    startService(
                        Intent(this@MelissaVpnService, MelissaVpnService::class.java)
                            .setAction(ACTION_CONNECT_PAIR)
                            .putExtra(EXTRA_SERVER_ID, targetId.toLong())
                            .putExtra(EXTRA_PREVIOUS_SERVER_ID, currentStatus.serverId)
                    )
                    upgradeState = "accepted"
                }
            }
            ACTION_DISCONNECT -> {
                // Record the manual stop before the connection is torn down.
                reportDiagnostics { network, inForeground, isInteractive ->
                    recordEvent(
                        DiagnosticsEventType.MANUAL_STOP,
                        manager.currentCandidate(),
                        if (systemRevoked) DiagnosticsFailureCategory.PERMISSION else DiagnosticsFailureCategory.NONE,
                        network,
                        manager.status.value.requestedReserves,
                        manager.status.value.readyReserves,
                        inForeground,
                        isInteractive
                    )
                }
                // The test protocol is cleared so that a later connect starts without a forced
                // transport.
                manager.setTestProtocol(null)
                // Commit the user's decision first, so a RESTORE arriving during
                // cleanup finishes instead of reconnecting.
                preferences.rememberConnectionRequested(false)
                // Cancelling the pending recovery stops it from restoring after the stop.
                recovery?.cancel()
                // Forgetting both targets means a later restore cannot reuse them.
                preferences.rememberPair(null)
                preferences.rememberDirect(null)
                // A repeated DISCONNECT only repeats the preference clearing above and launches no
                // second teardown.
                if (stopping) return START_NOT_STICKY
                stopping = true
                // The result of retire is ignored here, so the disconnect runs even when retiring
                // the previous command fails.
                connectionCommands.launch(scope) { previous ->
                    connectionCommands.retire(previous)
                    // The route guard request is dropped before disconnecting, so the teardown
                    // does not keep the guard.
                    routeGuardRequested = false
                    manager.disconnect()
                    if (systemRevoked) manager.confirmSystemRevocation()
                    finishService()
                }
            }
            ACTION_CONNECT, ACTION_CONNECT_PAIR, ACTION_CONNECT_DIRECT, ACTION_SWITCH -> {
                // Any connect after DISCONNECT is dropped.
                if (stopping) return START_NOT_STICKY
                // A connect supersedes a pending recovery.
                recovery?.cancel()
                recovery = null
                val expectedSource = ServiceCommandRecovery.expectedSource(
                    intent?.getStringExtra(EXTRA_PREVIOUS_SERVER_ID),
                    isFirstCommand,
                    preferences.connectionRequested(),
                    manager.status.value.serverId
                )
                val committedServerId = manager.status.value.serverId
                if (expectedSource != null && committedServerId != expectedSource) {
                    // Another operation committed in the meantime. Do not
                    // overwrite that fresher state with a stale command.
                    return START_STICKY
                }
                // A plain CONNECT does not replace a live controller.
                if (action == ACTION_CONNECT && command?.isActive == true) {
                    return START_STICKY
                }
                // Apart from RESTORE, a command fails when VPN permission is no
                // longer granted.
                if (effectiveAction != ACTION_RESTORE && VpnService.prepare(this) != null) {
                    manager.fail("Разрешение ВЧС отозвано. Откройте Мелисса ВЧС и подключитесь снова.")
                    finishService()
                    return START_NOT_STICKY
                }

                // Captured now and joined inside the command, so a new instance does not connect
                // while the commands of a destroyed instance are still ending.
                val lastCleanup = cleanupPending
                val switching = action == ACTION_SWITCH
                // Non-null only while the current connection has internet. Below it only decides
                // keepGuard.
                val liveProtocol = manager.status.value.protocol
                    .takeIf { manager.status.value.internetReady }
                // An unknown protocol name gives a null chosenTest, and the command then returns
                // before it changes any state.
                val protocolChoice = intent?.getStringExtra(EXTRA_PROTOCOL_CHOICE)
                val chosenTest = protocolChoice?.let { choice ->
                    ManualConnectionSelection.protocols.firstOrNull { it.name == choice }
                }
                // The server being left is the live server or, if there is none, the last
                // successful one.
                val switchingFrom = if (switching) {
                    manager.status.value.serverId ?: preferences.lastSuccessfulId.value
                } else null
                // Example: RESTORE in pair mode reaches here as CONNECT_PAIR and falls back to
                // requestedPair(). A plain CONNECT without a server id gets no remembered target.
                val targetServerId = intent?.getLongExtra(EXTRA_SERVER_ID, -1L)?.takeIf { it > 0 }?.toString()
                    ?: when {
                        normalAction == ACTION_CONNECT_PAIR && action != ACTION_CONNECT ->
                            preferences.requestedPair()
                        normalAction == ACTION_CONNECT_DIRECT && action != ACTION_CONNECT ->
                            preferences.requestedDirect()
                        else -> null
                    }
                // Written inside the command once cleanup has finished. serverChange then counts a
                // switch only when a server was live at that moment.
                var fresh = false
                connectionCommands.launch(scope) { previous ->
                    lastCleanup?.join()
                    if (!connectionCommands.retire(previous)) return@launch
                    // Checked again after waiting for cleanup, because another command may have
                    // changed the server in the meantime.
                    if (expectedSource != null && manager.status.value.serverId != expectedSource) return@launch
                    if (protocolChoice != null && chosenTest == null) return@launch
                    fresh = manager.status.value.serverId == null
                    // The request is persisted only after every check has passed, so a discarded
                    // command marks nothing as requested.
                    preferences.rememberConnectionRequested(true)
                    // What RESTORE reads back: the pair or direct choice and its target.
                    preferences.rememberDirectRequested(normalAction == ACTION_CONNECT_DIRECT)
                    targetServerId?.let { if (normalAction == ACTION_CONNECT_DIRECT) preferences.rememberDirect(it) else preferences.rememberPair(it) }
                    manager.setTestProtocol(chosenTest)
                    markSwitch("start")
                    val servers = repository.getServers()
                    val candidates = ConnectionCandidate.from(servers)
                        .filter { chosenTest == null || it.transport.type == chosenTest }
                        // A switch tries the other routes before the one it leaves.
                        .let { if (switching) ManualConnectionSelection.forServerChange(it, servers.firstOrNull { server -> server.id == switchingFrom }) else it }
                    // keepGuard holds the route guard through a switch or when the previous
                    // connection had internet.
                    runCandidates(
                        candidates,
                        preferred = targetServerId ?: switchingFrom,
                        keepGuard = switching || liveProtocol != null,
                        serverChange = switching && !fresh,
                        preferKnownDirectAlias = normalAction == ACTION_CONNECT_DIRECT
                    )
                }
            }
            else -> finishService()
        }
        // A running command keeps the service sticky even before it has written
        // connectionRequested.
        return if (preferences.connectionRequested() || command?.isActive == true) {
            START_STICKY
        } else {
            START_NOT_STICKY
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Classifies the underlying network, trying Wi-Fi, then cellular, then ethernet, and falls
     * back to OTHER. Foreground is read from the process importance and interactivity from
     * PowerManager. When collection is disabled, the block is never called, and any Throwable,
     * including one from the block, is swallowed.
     */
    internal fun reportDiagnostics(
        block: ConnectionDiagnostics.(DiagnosticsNetworkType, Boolean, Boolean) -> Unit
    ) {
        try {
            val diagnostics = ConnectionDiagnostics.get(this)
            if (!diagnostics.settings().collectionEnabled) return
            val connectivity = getSystemService(ConnectivityManager::class.java)
            val underlying = checker.underlyingNetwork()
            val capabilities = underlying?.let { connectivity!!.getNetworkCapabilities(it) }
            val network = when {
                underlying == null -> DiagnosticsNetworkType.NONE
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true ->
                    DiagnosticsNetworkType.WIFI
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true ->
                    DiagnosticsNetworkType.CELLULAR
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true ->
                    DiagnosticsNetworkType.ETHERNET
                else -> DiagnosticsNetworkType.OTHER
            }
            val appState = ActivityManager.RunningAppProcessInfo()
            ActivityManager.getMyMemoryState(appState)
            block(
                diagnostics,
                network,
                appState.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND,
                getSystemService(PowerManager::class.java).isInteractive
            )
        } catch (_: Throwable) {
            // Diagnostics failures are ignored.
        }
    }

    /**
     * Wires the candidate list, the liveness test and the shared mutable cells into
     * RunCandidatesActions, then runs one ConnectionSession to completion.
     */
    internal suspend fun runCandidates(
        candidates: List<ConnectionCandidate>,
        preferred: String? = null,
        sessionValid: () -> Boolean = { true },
        keepGuard: Boolean = false,
        preferredCandidates: Set<String> = emptySet(),
        serverChange: Boolean = false,
        responsiveServers: Set<String> = emptySet(),
        orderedCandidates: List<String> = emptyList(),
        preferKnownDirectAlias: Boolean = false,
        expandCandidates: (suspend () -> List<ConnectionCandidate>)? = null
    ) {
        var reserveProfiles: List<ServerConfig>? = null
        var catalogueReserves: List<ConnectionCandidate> = emptyList()
        val reserveCatalogueLock = Any()
        // Reserve candidates are rebuilt only when the repository returns a new catalogue.
        val latestReserves: suspend () -> List<ConnectionCandidate> = {
            val servers = repository.getServers()
            synchronized(reserveCatalogueLock) {
                if (servers !== reserveProfiles) {
                    catalogueReserves = ConnectionCandidate.from(servers)
                    reserveProfiles = servers
                }
                catalogueReserves
            }
        }
        val epoch = ConnectionHealthEpoch()
        // Captured here so that the session reports cancellation of the command that called
        // runCandidates.
        val job = coroutineContext.job
        val refresh = ConnectedCatalogueRefresh(scope)
        // The guard request is published before the session starts, so the session already sees it
        // for its first attempt.
        routeGuardRequested = keepGuard
        try {
            // The elapsed-realtime clock is not affected by changes to the wall clock.
            val session = ConnectionSession(preferences.adaptivePlan) { SystemClock.elapsedRealtime() }
            val actions = RunCandidatesActions(
                Ref.ObjectRef<List<ConnectionCandidate>>().apply { element = candidates },
                this,
                { job.isActive && sessionValid() },
                Ref.ObjectRef(),
                candidates,
                preferKnownDirectAlias,
                keepGuard,
                serverChange,
                latestReserves,
                Ref.ObjectRef(),
                Ref.ObjectRef(),
                Ref.LongRef(),
                epoch,
                job,
                Ref.ObjectRef(),
                refresh,
            )
            session.run(
                candidates,
                actions,
                preferred,
                preferredCandidates,
                serverChange,
                responsiveServers,
                orderedCandidates,
                expandCandidates
            )
        } finally {
            // Closed on success, failure and cancellation alike.
            refresh.close()
        }
    }

    /**
     * Removing the task does not stop a running command. With none running, a restore is scheduled
     * for 5 s later.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        lastTaskRemovedAt = System.currentTimeMillis()
        journal.record("task_removed", manager.status.value, preferences.connectionRequested())
        // A running command keeps the connection; recovery is scheduled only
        // when none is active.
        if (command?.isActive == true) {
            return super.onTaskRemoved(rootIntent)
        }
        scheduleRecovery()
        super.onTaskRemoved(rootIntent)
    }

    /**
     * Stops the backend VPN service every time. The proxy service is stopped only when no
     * connection is requested. stopSelf without a startId stops the service even if later starts
     * are pending.
     */
    private fun finishService() {
        // The proxy service is kept while a connection is still requested.
        stopService(Intent(this, GoBackend.VpnService::class.java))
        if (!preferences.connectionRequested()) stopService(Intent(this, ProxyVpnService::class.java))
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Runs only while not stopping and while a connection is requested. A second call while a
     * recovery is pending does nothing.
     */
    private fun scheduleRecovery() {
        if (stopping || !preferences.connectionRequested()) return
        if (recovery?.isActive == true) return
        recovery = scope.launch {
            delay(5_000)
            // Checked again after the delay, because a DISCONNECT during the wait clears the
            // request.
            if (!stopping && preferences.connectionRequested()) {
                // If a command is running by then, the RESTORE gate in onStartCommand drops this
                // request.
                onStartCommand(Intent(this@MelissaVpnService, MelissaVpnService::class.java).setAction(ACTION_RESTORE), 0, 0)
            }
        }
    }

    override fun onDestroy() {
        // The callback is detached only if it is still this instance's, so a newer instance's
        // callback stays in place.
        if (manager.onSystemRevoked === revokeCallback) manager.onSystemRevoked = null
        unregisterReceiver(screenReceiver)
        if (physicalNetworkCallbackRegistered) {
            getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(physicalNetworkCallback)
            physicalNetworkCallbackRegistered = false
        }
        checker.endPhysicalNetworkTracking(physicalTrackingOwner)
        physicalTrackingOwner = 0L
        journal.record("service_destroyed", manager.status.value, preferences.connectionRequested())
        // Running commands are cancelled with the scope; the cleanup outlives
        // the service and waits for the previous cleanup and for these commands.
        val quiescence = connectionCommands.snapshot()
        val previousCleanup = cleanupPending
        scope.cancel()
        // Closed after the scope is cancelled, so a session waiting on it ends cancelled rather
        // than failing with ClosedReceiveChannelException on the main thread.
        healthWake.close()
        // This scope is not tied to the service, so the cleanup outlives the instance. Each
        // cleanup waits for the one before it, which forms a chain across instances.
        cleanupPending = CoroutineScope(Dispatchers.Main.immediate).launch {
            previousCleanup?.join()
            quiescence.joinAll()
        }
        stopService(Intent(this, GoBackend.VpnService::class.java))
        super.onDestroy()
    }

    /**
     * Example: a server known to DirectCatalogue is "STANDARD" even if it also has a pair. A pair
     * with a relay is "HIDDEN", and anything else is "MESH".
     */
    internal fun candidateMode(candidate: ConnectionCandidate): String = when {
        DirectCatalogue.node(candidate.server) != null -> "STANDARD"
        MeshPairCatalogue.pair(candidate.server)?.relay != null -> "HIDDEN"
        else -> "MESH"
    }

    internal fun notification(text: String): Notification = VpnNotifications.create(this, text)

    // Switch phases are not timed.
    internal fun markSwitch(phase: String) {}

    /**
     * Writes one JSON object of the service state. The "verify-exit" argument starts an
     * exit-address check only when none is running and internet is ready.
     */
    override fun dump(
        fd: FileDescriptor,
        writer: PrintWriter,
        args: Array<out String>?
    ) {
        val status = manager.status.value
        if (args?.contains("verify-exit") == true && exitCheck?.isActive != true && status.internetReady) {
            // Marked as running before the launch, so a dump taken right after reports the running
            // check.
            exitCheckResult = mapOf(
                "state" to "running",
                "serverId" to status.serverId,
                "connectedSince" to status.connectedSince
            )
            exitCheck = scope.launch {
                val address = checker.externalIpv4()
                val current = manager.status.value
                // Example: if connectedSince changed during the lookup, the state is "stale" and
                // ipv4 is null. With the same connection and no address, the state is "failed".
                val successful = current.internetReady &&
                    current.serverId == status.serverId &&
                    current.connectedSince == status.connectedSince
                exitCheckResult = mapOf(
                    "state" to when {
                        !successful -> "stale"
                        address == null -> "failed"
                        else -> "succeeded"
                    },
                    // The address is published only while the same connection is still ready.
                    "ipv4" to address.takeIf { successful },
                    "serverId" to status.serverId,
                    "connectedSince" to status.connectedSince,
                    "checkedAt" to System.currentTimeMillis()
                )
            }
        }
        // Read once, so every field below comes from the same result.
        val lastExitCheck = exitCheckResult
        val sameConnection = status.internetReady &&
            lastExitCheck["serverId"] == status.serverId &&
            lastExitCheck["connectedSince"] == status.connectedSince
        writer.println(Gson().toJson(mapOf(
            "state" to status.state.name,
            "internetReady" to status.internetReady,
            "checkingConnection" to status.checkingConnection,
            // The live transport; the requested test protocol is reported separately.
            "protocol" to status.protocol.name,
            "connectedSince" to status.connectedSince,
            "readyReserves" to status.readyReserves,
            "requestedReserves" to status.requestedReserves,
            "readyReserveRoutes" to status.readyReserveRoutes,
            "testProtocol" to manager.testProtocol.value?.name,
            // Detailed controller internals are not published in this dump.
            "switchTimings" to switchTimings.toMap().takeIf { false },
            "lastInternetCheckAt" to lastInternetCheckAt,
            "meshClientFingerprint" to runCatching {
                meshAccess.clientFingerprint()
            }.getOrNull(),
            "fleetHosts" to fleetState.pressures().size,
            "meshBackgroundState" to meshAccess.backgroundState,
            "meshCataloguePhase" to meshAccess.diagnostic,
            "meshBackgroundProfiles" to meshAccess.backgroundProfileCount,
            "meshBackgroundUpdatedAt" to meshAccess.backgroundUpdatedAt,
            // Only a running check or the check of the current ready connection is shown.
            "exitCheck" to lastExitCheck.takeIf {
                it["state"] == "running" || sameConnection
            }.orEmpty(),
            "healthChecks" to synchronized(healthChecks) { healthChecks.toList() }.takeIf { false },
            "healthFailures" to synchronized(healthFailures) { healthFailures.toList() }.takeIf { false },
            "probeFailures" to checker.recentProbeFailures().takeIf { false },
            "recoveryDecisions" to synchronized(recoveryDecisions) { recoveryDecisions.toList() }.takeIf { false },
            "wakeRecovery" to mapOf("epoch" to healthEpoch).takeIf { false },
            "protectionLossReason" to manager.protectionLossReason().takeIf { false },
            "controlFailure" to manager.controlFailure().takeIf { false },
            "startupFailure" to manager.startupFailure()?.wire,
            "serverId" to status.serverId,
            "guardActive" to status.guardActive,
            "serverName" to status.serverName,
            "serverHost" to confirmedServer?.takeIf { it.first == status.serverId }?.second,
            "requestedPair" to preferences.requestedPair(),
            "upgradeState" to upgradeState,
            "upgradeDetails" to upgradeDetails,
            "upgradeRequestId" to upgradeRequestId,
            "upgradeBusy" to (upgrade?.isActive == true),
            "connectionRequested" to preferences.connectionRequested(),
            "restoreEvent" to getSharedPreferences("connection_preferences", MODE_PRIVATE).getString("restore_event", null),
            "restoreResult" to getSharedPreferences("connection_preferences", MODE_PRIVATE).getString("restore_result", null),
            "lastTaskRemovedAt" to lastTaskRemovedAt,
            "recentAttempts" to synchronized(recentAttempts) { recentAttempts.toList() },
            "connectionJournal" to journal.snapshot()
        )))
    }

    /**
     * Being a property, it is initialized at construction, before onCreate registers it. Its
     * caches keep the last value seen per network, so repeated callbacks that change nothing
     * relevant produce no wake.
     */
    private val physicalNetworkCallback = object : ConnectivityManager.NetworkCallback() {
        // Callbacks arrive on the main looper, so these caches need no locking.
        private val capabilities = mutableMapOf<Network, Pair<Boolean, Boolean>>()
        private val properties = mutableMapOf<Network, String>()
        private val blocked = mutableMapOf<Network, Boolean>()

        // Reachability is invalidated on every relevant change. A wake happens only while a
        // connection is requested, and the epoch moves only when the route key changed.
        private fun changed(routeKeyChanged: Boolean) {
            checker.invalidateReachability()
            if (preferences.connectionRequested()) {
                if (routeKeyChanged) healthEpoch++
                healthWake.trySend(Unit)
            }
        }

        override fun onAvailable(network: Network) {
            val previous = checker.networkKey()
            checker.onPhysicalNetworkAvailable(physicalTrackingOwner, network)
            // The key is compared before and after the checker update to tell whether the route
            // key changed.
            changed(previous != checker.networkKey())
        }

        override fun onLost(network: Network) {
            val previous = checker.networkKey()
            checker.onPhysicalNetworkLost(physicalTrackingOwner, network)
            // A lost network's cached entries are dropped, so if it returns its first callbacks
            // count as changes.
            capabilities.remove(network)
            properties.remove(network)
            blocked.remove(network)
            changed(previous != checker.networkKey())
        }

        // Capabilities also change for bandwidth details; react only when
        // validation, internet capability or the route key changed.
        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            val previous = checker.networkKey()
            checker.onPhysicalNetworkCapabilitiesChanged(
                physicalTrackingOwner,
                network,
                networkCapabilities
            )
            val routeKeyChanged = previous != checker.networkKey()
            val next = networkCapabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_VALIDATED
            ) to
                networkCapabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_INTERNET
                )
            // put returns the previous value. Example: validated and internet were both true
            // before and after, and the key is unchanged, so nothing happens.
            if (capabilities.put(network, next) == next && !routeKeyChanged) return
            changed(routeKeyChanged)
        }

        override fun onLinkPropertiesChanged(
            network: Network,
            linkProperties: LinkProperties
        ) {
            val previous = checker.networkKey()
            checker.onPhysicalNetworkLinkPropertiesChanged(
                physicalTrackingOwner,
                network,
                linkProperties
            )
            val routeKeyChanged = previous != checker.networkKey()
            // The cached value is the checker's key for this network's link properties, so link
            // updates the key ignores are filtered out.
            val next = checker.physicalNetworkKey(network, linkProperties)
            if (properties.put(network, next) == next && !routeKeyChanged) return
            changed(routeKeyChanged)
        }

        override fun onBlockedStatusChanged(network: Network, isBlocked: Boolean) {
            val previous = checker.networkKey()
            checker.onPhysicalNetworkBlocked(physicalTrackingOwner, network, isBlocked)
            val routeKeyChanged = previous != checker.networkKey()
            if (blocked.put(network, isBlocked) == isBlocked && !routeKeyChanged) return
            changed(routeKeyChanged)
        }
    }

    /**
     * The action strings double as the intent actions other components send to this service.
     */
    companion object {
        const val ACTION_CONNECT = "com.pelvorix.vpn.CONNECT"
        const val ACTION_CONNECT_DIRECT = "com.pelvorix.vpn.CONNECT_DIRECT"
        const val ACTION_CONNECT_MESH = "com.pelvorix.vpn.CONNECT_MESH"
        const val ACTION_CONNECT_PAIR = "com.pelvorix.vpn.CONNECT_PAIR"
        const val ACTION_DISCONNECT = "com.pelvorix.vpn.DISCONNECT"
        const val ACTION_RESTORE = "com.pelvorix.vpn.RESTORE"
        const val ACTION_SWITCH = "com.pelvorix.vpn.SWITCH"
        const val ACTION_SWITCH_PROTOCOL = "com.pelvorix.vpn.SWITCH_PROTOCOL"
        const val ACTION_UPGRADE_PAIR = "com.pelvorix.vpn.UPGRADE_PAIR"
        private const val CHANNEL_ID = "melissa_vpn_channel"
        const val EXTRA_FAST_CONNECT = "fast_connect"
        const val EXTRA_MESH_ENDPOINT = "mesh_endpoint"
        const val EXTRA_MESH_EXPIRES = "mesh_expires"
        const val EXTRA_MESH_PROFILE = "mesh_profile"
        const val EXTRA_MESH_SERVER = "mesh_server"
        const val EXTRA_MESH_TEST_PROTOCOL = "mesh_test_protocol"
        /**
         * Set only by the upgrade path, which is how a move names the server it expects to leave.
         */
        private const val EXTRA_PREVIOUS_SERVER_ID = "previous_server_id"
        const val EXTRA_PROTOCOL_CHOICE = "protocol_choice"
        const val EXTRA_SERVER_ID = "server_id"
        private const val NOTIF_ID = 1

        // Cleanup of the last destroyed instance; a new connection waits for it.
        private var cleanupPending: Job? = null
    }
}
