/*
 * Collects VPN connection diagnostics and feeds them through a bounded channel into
 * DiagnosticsEngine, with one background loop uploading stored events. Only the process whose name
 * equals the package name records, persists and uploads. Other processes get a store that saves
 * nothing, and their recording, consent and upload calls return early. Callers build events on
 * their own thread through engine.capture, and a consumer coroutine then hands them to
 * engine.recordCaptured, which can start an upload. Disabling collection drains the inbox and
 * bumps uploadGeneration, so a loop still running can no longer send or clear the shared upload
 * field.
 */
package com.pelvorix.vpn.diagnostics

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.SystemClock
import com.pelvorix.vpn.BuildConfig
import com.pelvorix.vpn.connection.ConnectionCandidate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ConnectionDiagnostics private constructor(context: Context) {
    private val application = context.applicationContext
    /**
     * True only in the default process, where the process name equals the package name; it gates
     * the real store, the inbox consumer and every upload path.
     */
    private val mainProcess = Application.getProcessName() == application.packageName
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutableSettings = MutableStateFlow(DiagnosticsSettings())
    val settingsFlow: StateFlow<DiagnosticsSettings> = mutableSettings.asStateFlow()

    private val store = if (mainProcess) {
        AndroidDiagnosticsStore(application)
    } else {
        // This store returns fixed settings built from false and discards every save, so a
        // secondary process never writes diagnostics state.
        object : DiagnosticsStore {
            override fun load() = DiagnosticsStoredState(DiagnosticsSettings(false))
            override fun save(value: DiagnosticsStoredState) = Unit
        }
    }
    /**
     * The changed callback pushes each settings change into mutableSettings, so settingsFlow
     * follows the engine without polling.
     */
    private val engine = DiagnosticsEngine(
        store = store,
        sender = HttpsDiagnosticsSender(),
        clock = System::currentTimeMillis,
        changed = { mutableSettings.value = it },
    )
    // Serviceイベントは小さく保てるよう単一inboxで順序保存する。
    // 高頻度イベントが来てもVPN処理を止めず、diagnostics側だけで古いものを落とす。
    private val inbox = Channel<CapturedDiagnosticsEvent>(
        capacity = 200,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    /**
     * Guards upload, uploadGeneration and the uploadTiming transitions, which both the public
     * calls and the upload coroutine touch.
     */
    private val workerLock = Any()
    private var upload: Job? = null
    /**
     * Each launch and each cancellation increments this counter; a loop compares its captured
     * value with it to tell whether it still owns the upload slot.
     */
    private var uploadGeneration = 0L
    private val uploadTiming = DiagnosticsUploadTiming(SystemClock::elapsedRealtime)

    init {
        // The flow is seeded from the stored settings before any consumer or upload starts.
        mutableSettings.value = engine.settings()
        if (mainProcess) {
            scope.launch {
                // The channel is never closed, so this loop suspends between events for the
                // lifetime of the scope.
                for (event in inbox) {
                    if (engine.recordCaptured(event)) scheduleUpload()
                }
            }
            // This starts sending anything that was already pending in the store at startup.
            scheduleUpload()
        }
    }

    fun settings(): DiagnosticsSettings = engine.settings()
    fun requestEnabled(enabled: Boolean): DiagnosticsConsentRequest? {
        if (!mainProcess) return null
        val request = engine.requestEnabled(enabled)
        // 無効化時は同期でpending uploadまでキャンセルし、Channelに残っていたevent/stageも破棄する。
        if (!enabled) {
            // Events still in the channel are discarded; events the engine has already recorded
            // are the engine's concern.
            while (inbox.tryReceive().isSuccess) Unit
            // Bumping the generation makes a running loop fail its eligibility check, and its
            // finally block then leaves upload and the timing alone.
            synchronized(workerLock) {
                uploadGeneration += 1
                upload?.cancel()
                upload = null
                uploadTiming.reset()
            }
            return request
        }
        scheduleUpload()
        return request
    }

    fun decideConsent(request: DiagnosticsConsentRequest, accepted: Boolean): Boolean {
        if (!mainProcess) return false
        val applied = engine.decideConsent(request, accepted)
        // This checks the resulting settings rather than accepted, so a rejected enable and an
        // accepted disable both take the cancel path.
        if (!engine.settings().collectionEnabled) {
            while (inbox.tryReceive().isSuccess) Unit
            synchronized(workerLock) {
                uploadGeneration += 1
                upload?.cancel()
                upload = null
                uploadTiming.reset()
            }
            return applied
        }
        scheduleUpload()
        return applied
    }

    internal fun recordStage(
        stage: DiagnosticsStage,
        elapsedMs: Long,
        outcome: DiagnosticsOutcome,
        candidate: ConnectionCandidate? = null,
        failure: DiagnosticsFailureCategory = DiagnosticsFailureCategory.NONE,
        networkType: DiagnosticsNetworkType = DiagnosticsNetworkType.UNKNOWN,
        reserveCount: Int? = null,
        readyReserves: Int? = null,
        foreground: Boolean? = null,
        screenOn: Boolean? = null,
    ): Boolean = enqueue {
        // This lambda runs only if engine.capture invokes it. elapsedMs is clamped to 0..300000,
        // so -5 becomes 0 and 400000 becomes 300000.
        makeEvent(
            type = DiagnosticsEventType.CONNECTION_STAGE,
            candidate = candidate,
            networkType = networkType,
            outcome = outcome,
            failure = failure,
            stage = stage,
            elapsedMs = elapsedMs.coerceIn(0L, 300_000L),
            reserveCount = reserveCount,
            readyReserves = readyReserves,
            foreground = foreground,
            screenOn = screenOn,
        )
    }

    internal fun recordEvent(
        event: DiagnosticsEventType,
        candidate: ConnectionCandidate? = null,
        failure: DiagnosticsFailureCategory = DiagnosticsFailureCategory.NONE,
        networkType: DiagnosticsNetworkType = DiagnosticsNetworkType.UNKNOWN,
        reserveCount: Int? = null,
        readyReserves: Int? = null,
        foreground: Boolean? = null,
        screenOn: Boolean? = null,
    ): Boolean = enqueue {
        // Stage events must come through recordStage; returning null makes enqueue return false.
        if (event == DiagnosticsEventType.CONNECTION_STAGE) return@enqueue null
        // Outcomes are fixed by type: a loss is a failure, recovery and network change are
        // started, a manual stop is cancelled, and anything else is a success.
        val outcome = when (event) {
            DiagnosticsEventType.CONNECTION_LOSS -> DiagnosticsOutcome.FAILURE
            DiagnosticsEventType.RECOVERY, DiagnosticsEventType.NETWORK_CHANGE -> DiagnosticsOutcome.STARTED
            DiagnosticsEventType.MANUAL_STOP -> DiagnosticsOutcome.CANCELLED
            else -> DiagnosticsOutcome.SUCCESS
        }
        makeEvent(
            type = event,
            candidate = candidate,
            networkType = networkType,
            outcome = outcome,
            failure = failure,
            stage = null,
            elapsedMs = null,
            reserveCount = reserveCount,
            readyReserves = readyReserves,
            foreground = foreground,
            screenOn = screenOn,
        )
    }

    fun flush() {
        if (mainProcess) scheduleUpload()
    }

    /**
     * Returns true only in the main process, when the engine produced an event and the channel
     * accepted it. Because of DROP_OLDEST, the 201st queued event pushes out the oldest rather
     * than failing.
     */
    private fun enqueue(factory: () -> DiagnosticsEvent?): Boolean {
        if (!mainProcess) return false
        val event = engine.capture(factory) ?: return false
        return inbox.trySend(event).isSuccess
    }

    private fun makeEvent(
        type: DiagnosticsEventType,
        candidate: ConnectionCandidate?,
        networkType: DiagnosticsNetworkType,
        outcome: DiagnosticsOutcome,
        failure: DiagnosticsFailureCategory,
        stage: DiagnosticsStage?,
        elapsedMs: Long?,
        reserveCount: Int?,
        readyReserves: Int?,
        foreground: Boolean?,
        screenOn: Boolean?,
    ): DiagnosticsEvent = DiagnosticsEvent(
        event = type,
        device = DiagnosticsDeviceInfo(
            appVersion = BuildConfig.VERSION_NAME,
            appVersionCode = BuildConfig.VERSION_CODE,
            androidSdk = Build.VERSION.SDK_INT,
            manufacturer = DiagnosticsManufacturer.fromBuild(Build.MANUFACTURER),
            model = DiagnosticsDeviceInfo.sanitizeModel(Build.MODEL),
        ),
        networkType = if (networkType == DiagnosticsNetworkType.UNKNOWN) {
            // When the caller passes UNKNOWN, the type is looked up from the underlying physical
            // network instead.
            physicalNetworkType()
        } else {
            networkType
        },
        stage = stage,
        elapsedMs = elapsedMs,
        protocol = candidate?.transport?.type?.takeIf { it in diagnosticsProtocols },
        route = DiagnosticsRoute.from(candidate),
        outcome = outcome,
        reason = failure,
        reserveCount = reserveCount,
        readyReserves = readyReserves,
        foreground = foreground,
        screenOn = screenOn,
    )

    private fun physicalNetworkType(): DiagnosticsNetworkType = try {
        val manager = application.getSystemService(ConnectivityManager::class.java)
        // Only networks that have both the NOT_VPN and INTERNET capabilities count, so the VPN's
        // own network is never chosen.
        val candidates: List<Pair<Network, NetworkCapabilities>> = manager.allNetworks.mapNotNull { network ->
            val capabilities = manager.getNetworkCapabilities(network)
            if (capabilities != null &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            ) {
                network to capabilities
            } else {
                null
            }
        }
        // Preference order: the active network if it is a candidate; otherwise a validated Wi-Fi
        // network (for example when the active network is the VPN); otherwise the first candidate.
        val selected = candidates.firstOrNull { it.first == manager.activeNetwork }
            ?: candidates.firstOrNull {
                it.second.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                    it.second.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            }
            ?: candidates.firstOrNull()
        // Wi-Fi is tested before cellular, so a network that reports both transports is classed as
        // WIFI.
        when {
            selected == null -> DiagnosticsNetworkType.NONE
            selected.second.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> DiagnosticsNetworkType.WIFI
            selected.second.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> DiagnosticsNetworkType.CELLULAR
            selected.second.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> DiagnosticsNetworkType.ETHERNET
            else -> DiagnosticsNetworkType.OTHER
        }
    } catch (_: Exception) {
        // Any exception from the connectivity queries is reported as UNKNOWN instead of failing
        // the event.
        DiagnosticsNetworkType.UNKNOWN
    }

    private fun scheduleUpload() {
        // A null delay from the engine means there is nothing to send, so no loop is started.
        if (!mainProcess || engine.delayUntilNextUploadMs() == null) return
        synchronized(workerLock) {
            // At most one loop runs at a time; a second call while one is active does nothing.
            if (upload?.isActive == true) return
            uploadGeneration += 1
            val generation = uploadGeneration
            upload = scope.launch {
                try {
                    while (isActive) {
                        // When the engine reports nothing left to send, the loop ends and the
                        // finally block decides whether to go idle.
                        val scheduledDelay = engine.delayUntilNextUploadMs() ?: break
                        // 次回送信予定と送信間隔の制限のうち、遅い方まで待つ。
                        val delayMs = maxOf(scheduledDelay, uploadTiming.delayUntilAllowedMs())
                        // For example, if the engine says 0 ms but the pacing limit says 30000 ms,
                        // the loop waits 30 seconds.
                        if (delayMs > 0) delay(delayMs)
                        if (!isActive) break
                        // The pacing is checked again after the wait, because a reset or another
                        // send may have moved it; continue recomputes both delays.
                        if (uploadTiming.delayUntilAllowedMs() != 0L) continue
                        // The generation check and started() share the lock, so a disable that has
                        // just bumped the generation can never be followed by a send from this
                        // loop.
                        val eligible = synchronized(workerLock) {
                            if (uploadGeneration != generation) {
                                false
                            } else {
                                // 世代が変わっていなければ送信開始を記録する。
                                uploadTiming.started()
                                true
                            }
                        }
                        if (eligible) engine.uploadOne()
                    }
                } finally {
                    // This runs on break, cancellation or exception. Only a loop whose generation
                    // is current clears upload, and clearing it lets the scheduleUpload below
                    // launch a fresh loop even though this job is still finishing.
                    val ownedCompletion = synchronized(workerLock) {
                        if (uploadGeneration != generation) {
                            false
                        } else {
                            upload = null
                            true
                        }
                    }
                    if (ownedCompletion) {
                        if (engine.delayUntilNextUploadMs() == null) {
                            synchronized(workerLock) {
                                // Idle is marked only if no newer loop was launched or cancelled
                                // between the two locked sections.
                                if (uploadGeneration == generation && upload == null) {
                                    uploadTiming.idle()
                                }
                            }
                        } else {
                            scheduleUpload()
                        }
                    }
                }
            }
        }
    }

    companion object {
        const val ENDPOINT = "https://telemetry.example/v1/diagnostics/events"

        @Volatile
        private var instance: ConnectionDiagnostics? = null

        /**
         * Lazy singleton with a double-checked lock; the first caller's application context is the
         * one kept.
         */
        fun get(context: Context): ConnectionDiagnostics =
            instance ?: synchronized(this) {
                instance ?: ConnectionDiagnostics(context).also { instance = it }
            }
    }
}
