/*
 * Adapts the callbacks of ConnectionSession.Actions onto the VPN service's manager, checker,
 * preferences, fleet state and diagnostics. The caller shares mutable Ref cells with this class:
 * the reserve universe, the last startup failure, the catalogue identity and the own-tunnel proof
 * triple of candidate key, network and revision. attempt clears and records the startup failure.
 * healthy, confirmFailure and connected write the proof triple, and connected reads it to decide
 * whether it must probe again. An attempt runs a start stage and then a verify stage, each under
 * its own time budget and ownership check, and reports one diagnostics stage for the attempt. The
 * two top-level predicates judge whether a bound catalogue refresh still belongs to the live,
 * verified connection.
 */
package com.pelvorix.vpn.core

import android.os.SystemClock
import android.widget.Toast
import com.pelvorix.vpn.connection.ConnectionCandidate
import com.pelvorix.vpn.connection.ConnectionSession
import com.pelvorix.vpn.connection.ExpectedExit
import com.pelvorix.vpn.connection.ManualConnectionSelection
import com.pelvorix.vpn.connection.VpnRecoveryPolicy
import com.pelvorix.vpn.connection.WarmRecoveryResult
import com.pelvorix.vpn.connection.rememberedDirectAlias
import com.pelvorix.vpn.diagnostics.DiagnosticsEventType
import com.pelvorix.vpn.diagnostics.DiagnosticsFailureCategory
import com.pelvorix.vpn.diagnostics.DiagnosticsOutcome
import com.pelvorix.vpn.diagnostics.DiagnosticsStage
import com.pelvorix.vpn.mesh.DirectCatalogue
import com.pelvorix.vpn.mesh.MeshPairCatalogue
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The Ref parameters are cells shared with the caller, so every write made here is seen by whoever
 * holds the same Ref. candidates must not be empty, because lastSuccess reads its first element.
 */
internal class RunCandidatesActions(
    private val reserveUniverse: Ref.ObjectRef<List<ConnectionCandidate>>,
    private val service: MelissaVpnService,
    private val sessionValid: () -> Boolean,
    private val lastAttemptStartupFailure: Ref.ObjectRef<StartupFailure?>,
    private val candidates: List<ConnectionCandidate>,
    private val preferKnownDirectAlias: Boolean,
    private val keepGuard: Boolean,
    private val serverChange: Boolean,
    private val latestReserves: suspend () -> List<ConnectionCandidate>,
    private val ownTunnelProof: Ref.ObjectRef<String?>,
    private val ownTunnelProofNetwork: Ref.ObjectRef<String?>,
    private val ownTunnelProofRevision: Ref.LongRef,
    private val connectionHealthEpoch: ConnectionHealthEpoch,
    private val commandOwner: Job,
    private val catalogueIdentity: Ref.ObjectRef<ConnectedCatalogueIdentity?>,
    private val catalogueRefresh: ConnectedCatalogueRefresh,
) : ConnectionSession.Actions {
    /**
     * Stores the latest list so that preferredServer and attemptConnect work from the current
     * universe rather than from the constructor list.
     */
    override fun candidatesChanged(available: List<ConnectionCandidate>) {
        reserveUniverse.element = available
    }
    override fun network(): String? = service.checker.networkKey()

    override suspend fun awaitNetworkSettled() {
        super<ConnectionSession.Actions>.awaitNetworkSettled()
    }

    override fun permitted(): Boolean = sessionValid() && !service.stopping && !service.systemRevoked
    /**
     * This is true only when a failure was recorded and marked local. Because attempt clears the
     * cell at its start, an attempt cancelled by an owner change leaves it null, which gives
     * false.
     */
    override fun startupFailureIsLocal(): Boolean = lastAttemptStartupFailure.element?.local == true
    override fun localStartEpoch(): Long = service.healthEpoch
    /**
     * Puts the manager into waiting and refreshes the foreground notification before the wait. The
     * helper receives a reader for the current health epoch and the service's own wait as lambdas.
     */
    override suspend fun awaitLocalStartRetry(delayMillis: Long) {
        service.manager.waiting()
        service.startForeground(VpnNotifications.ID, service.notification("Восстанавливаем службу ВЧС"))
        awaitLocalStartupRetry(delayMillis, { service.healthEpoch }, { service.awaitLocalStartRetry() })
    }
    /**
     * The lookup is keyed by network and by the mode of the first candidate. An empty candidates
     * list makes first() throw NoSuchElementException.
     */
    override fun lastSuccess(network: String): String? = service.preferences.lastCandidate(network, service.candidateMode(candidates.first()))
    override fun preferredServer(network: String, requested: String?): String? {
        // An alias is looked up only when aliases are preferred and a specific server was
        // requested. Otherwise the request is returned unchanged, including null.
        if (!preferKnownDirectAlias || requested == null) return requested
        // The lookup draws on the STANDARD last candidate for each network and on the adaptive
        // plan's availability at the current elapsed realtime. When it finds nothing, the original
        // request is kept.
        return rememberedDirectAlias(
            reserveUniverse.element, requested, network,
            { service.preferences.lastCandidateForNetwork(it, "STANDARD") },
            { service.preferences.adaptivePlan.available(it, network, SystemClock.elapsedRealtime()) },
        )?.server?.id ?: requested
    }
    override fun pressures(): Map<String, Double> = service.fleetState.pressures()
    override fun groups(): Map<String, String> = service.fleetState.groups()
    /**
     * Every candidate gets the same fixed attempt budget.
     */
    override fun attemptBudget(candidate: ConnectionCandidate): Long = ProxyStartupBudget.ATTEMPT_MILLIS
    override fun attemptFinished(
        candidate: ConnectionCandidate,
        elapsedMillis: Long,
        result: String,
    ) {
        // The result string is mapped as follows: "internet_confirmed" gives SUCCESS, "timeout"
        // gives TIMEOUT, and anything else gives FAILURE. A non-success takes the last startup
        // failure's category, or UNKNOWN when none was recorded.
        service.reportDiagnostics { network, inForeground, isInteractive ->
            recordStage(
                DiagnosticsStage.ATTEMPT,
                elapsedMillis,
                when {
                    result == "internet_confirmed" -> DiagnosticsOutcome.SUCCESS
                    result == "timeout" -> DiagnosticsOutcome.TIMEOUT
                    else -> DiagnosticsOutcome.FAILURE
                },
                diagnosticsAttemptCandidate(
                    candidate,
                    service.manager.currentCandidate(),
                ),
                when {
                    result == "internet_confirmed" -> DiagnosticsFailureCategory.NONE
                    else -> lastAttemptStartupFailure.element?.category
                        ?: DiagnosticsFailureCategory.UNKNOWN
                },
                network,
                service.preferences.reserveCount(),
                service.manager.status.value.readyReserves,
                inForeground,
                isInteractive,
            )
        }
        // Храним только последние 20 попыток.
        synchronized(service.recentAttempts) {
            // The deque is trimmed before the append, so it never holds more than 20 entries. For
            // example, with 20 entries the oldest is dropped and the new one makes 20 again. The
            // writes happen under the deque's own monitor.
            if (service.recentAttempts.size >= 20) service.recentAttempts.removeFirst()
            // Each entry records wall-clock time, not elapsed realtime, next to the server,
            // transport, mode, duration and raw result string.
            service.recentAttempts.addLast(mapOf("at" to System.currentTimeMillis(), "serverId" to candidate.server.id, "host" to candidate.server.host, "protocol" to candidate.transport.type.name, "mode" to service.candidateMode(
                candidate
            ), "elapsedMillis" to elapsedMillis, "result" to result))
        }
    }
    override suspend fun disconnect() {
        // The stored preference is cleared only when the recovery policy does not retain the
        // guard. Either this session's keepGuard or a guard requested on the service counts as
        // configured.
        service.manager.disconnect(
            clearPreference = !VpnRecoveryPolicy.retainGuard(
                configured = keepGuard || service.routeGuardRequested,
                connectionRequested = service.preferences.connectionRequested()
            )
        )
        if (serverChange) service.markSwitch("session_disconnected")
        // Throws IllegalStateException when the manager is not DISCONNECTED after disconnecting,
        // so the session cannot continue in a state that contradicts the call.
        check(service.manager.status.value.state == VpnState.DISCONNECTED)
    }

    override suspend fun waiting() {
        service.manager.waiting()
        // A null network key means there is no usable network, so the notification says it is
        // waiting for one. Otherwise it says a connection is being chosen.
        val waitingText = if (network() == null) "Ожидаем доступную сеть" else "Подбираем подключение"
        service.startForeground(VpnNotifications.ID, service.notification(waitingText))
    }

    /**
     * Clears the previous startup failure, then runs the start stage within CONTROL_MILLIS and,
     * only if the tunnel reached CONNECTED, the verify stage within VERIFY_MILLIS. Each stage
     * stops early when ownership of the startup changes.
     */
    override suspend fun attempt(candidate: ConnectionCandidate): Boolean {
        lastAttemptStartupFailure.element = null
        if (serverChange) service.markSwitch("first_attempt")
        val attemptedAt = SystemClock.elapsedRealtime()
        var startFinishedAt: Long? = null
        var startEventReported = false
        // Defaults to FAILURE. It is updated by a timeout, an owner change, a cancellation or the
        // outcome reported by verifyTunnel, and it is read in the finally block.
        var outcome = DiagnosticsOutcome.FAILURE
        // This return comes before the try, so an attempt without a network reports no diagnostics
        // event, although markSwitch may already have been called.
        val attemptNetwork = service.checker.networkKey() ?: return false

        fun reportAttemptEvent() {
            if (startFinishedAt == null && outcome != DiagnosticsOutcome.CANCELLED) {
                lastAttemptStartupFailure.element = service.manager.startupFailure()
            }
            service.reportDiagnostics { network, inForeground, isInteractive ->
                val finishedAt = startFinishedAt
                if (finishedAt == null && startEventReported) return@reportDiagnostics
                recordStage(
                    if (finishedAt == null) {
                        DiagnosticsStage.START
                    } else {
                        DiagnosticsStage.VERIFY
                    },
                    SystemClock.elapsedRealtime() - (finishedAt ?: attemptedAt),
                    outcome,
                    diagnosticsAttemptCandidate(
                        candidate,
                        service.manager.currentCandidate(),
                    ),
                    when {
                        // A success has no category. A failure in the start stage uses the
                        // recorded category, or TRANSPORT when none exists. A failure after the
                        // start finished is a VERIFICATION failure.
                        outcome == DiagnosticsOutcome.SUCCESS -> DiagnosticsFailureCategory.NONE
                        finishedAt == null ->
                            lastAttemptStartupFailure.element?.category
                                ?: DiagnosticsFailureCategory.TRANSPORT
                        else -> DiagnosticsFailureCategory.VERIFICATION
                    },
                    network,
                    service.preferences.reserveCount(),
                    service.manager.status.value.readyReserves,
                    inForeground,
                    isInteractive,
                )
            }
        }

        // Setting startFinishedAt first switches the final report to the VERIFY stage.
        // verifyTunnel writes its own outcome into a Ref, which is copied into outcome only when
        // it is non-null.
        suspend fun verify(): Boolean {
            startFinishedAt = SystemClock.elapsedRealtime()
            return when (
                val stage = connectionStartupStage(
                    budgetMillis = ProxyStartupBudget.VERIFY_MILLIS,
                    current = attemptVerifiedOwnsStartup(this, service, attemptNetwork),
                    work = {
                        val verified = Ref.ObjectRef<DiagnosticsOutcome?>()
                        service.verifyTunnel(
                            candidate = candidate,
                            ownTunnelProof = ownTunnelProof,
                            ownTunnelProofNetwork = ownTunnelProofNetwork,
                            ownTunnelProofRevision = ownTunnelProofRevision,
                            outcome = verified,
                        ).also { verified.element?.let { outcome = it } }
                    },
                )
            ) {
                is StartupStageResult.Completed -> stage.value
                // A verification timeout is reported as TIMEOUT, and the attempt fails.
                StartupStageResult.TimedOut -> {
                    outcome = DiagnosticsOutcome.TIMEOUT
                    false
                }
                // When ownership changes during verification, the attempt counts as CANCELLED
                // rather than as a verification failure.
                StartupStageResult.OwnerChanged -> {
                    outcome = DiagnosticsOutcome.CANCELLED
                    false
                }
            }
        }

        // The start stage runs attemptConnect under CONTROL_MILLIS, with attemptOwnsStartup as the
        // check for ownership.
        return try {
            when (
                val stage = connectionStartupStage(
                    budgetMillis = ProxyStartupBudget.CONTROL_MILLIS,
                    current = attemptOwnsStartup(this, service, attemptNetwork),
                    work = {
                        service.attemptConnect(
                            candidate = candidate,
                            reserveUniverse = reserveUniverse,
                            latestReserves = latestReserves,
                        )
                    },
                )
            ) {
                is StartupStageResult.Completed -> {
                    // Finishing the work does not mean success. The start counts as successful
                    // only if the manager now reports CONNECTED.
                    val started = service.manager.status.value.state == VpnState.CONNECTED
                    if (!started) {
                        // The failure is captured before the report below so that the START event
                        // carries its category.
                        lastAttemptStartupFailure.element = service.manager.startupFailure()
                    }
                    service.reportDiagnostics { network, inForeground, isInteractive ->
                        recordStage(
                            DiagnosticsStage.START,
                            SystemClock.elapsedRealtime() - attemptedAt,
                            if (started) DiagnosticsOutcome.SUCCESS else DiagnosticsOutcome.FAILURE,
                            diagnosticsAttemptCandidate(
                                candidate,
                                service.manager.currentCandidate(),
                            ),
                            when {
                                started -> DiagnosticsFailureCategory.NONE
                                else -> lastAttemptStartupFailure.element?.category
                                    ?: DiagnosticsFailureCategory.TRANSPORT
                            },
                            network,
                            service.preferences.reserveCount(),
                            service.manager.status.value.readyReserves,
                            inForeground,
                            isInteractive,
                        )
                    }
                    // Этап запуска уже записан, повторно его не отправляем.
                    startEventReported = true
                    // Verification runs only after a successful start. A failed start returns
                    // false without a VERIFY event.
                    if (started) verify() else false
                }
                // The start stage ran out of its budget, so the attempt is reported as TIMEOUT
                // with the START stage.
                StartupStageResult.TimedOut -> {
                    outcome = DiagnosticsOutcome.TIMEOUT
                    false
                }
                StartupStageResult.OwnerChanged -> {
                    outcome = DiagnosticsOutcome.CANCELLED
                    false
                }
            }
        } catch (cancellation: CancellationException) {
            // A timeout from an enclosing withTimeout is recorded as TIMEOUT and any other
            // cancellation as CANCELLED. The exception is rethrown so that coroutine cancellation
            // still propagates.
            outcome = if (cancellation is TimeoutCancellationException) {
                DiagnosticsOutcome.TIMEOUT
            } else {
                DiagnosticsOutcome.CANCELLED
            }
            throw cancellation
        } finally {
            // Runs on every path after the try begins, including thrown exceptions, so each
            // attempt that had a network reports one event.
            reportAttemptEvent()
        }
    }

    /**
     * Ownership requires all three: the session is permitted, a connection is still requested, and
     * the network key has not changed since the attempt began.
     */
    internal fun ownsStartup(attemptNetwork: String): Boolean = permitted() &&
        service.preferences.connectionRequested() &&
        service.checker.networkKey() == attemptNetwork
    override suspend fun awaitHealthCheck() {
        // Waits at most 4000 ms. A timeout returns quietly and is not reported as an error.
        withTimeoutOrNull(4_000L) {
            service.awaitHealthCheck()
        }
    }
    /**
     * Snapshots the selected key (falling back to the argument's key), the network and the proof
     * revision before probing, and requires all three to be unchanged afterwards. Because &&
     * short-circuits, the probe runs only while CONNECTED. A pass stores the proof triple and
     * confirms the internet.
     */
    override suspend fun healthy(candidate: ConnectionCandidate): Boolean {
        val startedAt = SystemClock.elapsedRealtime()
        val expectedNetwork = service.checker.networkKey()
        service.manager.refreshStatistics()
        val selectedBefore = service.manager.currentCandidate()?.key ?: candidate.key
        val proofRevision = service.manager.healthProofRevision
        // Результат засчитывается, только если за время проверки не сменились
        // выбранный кандидат, сеть и ревизия доказательства.
        val healthy = service.manager.status.value.state == VpnState.CONNECTED &&
            service.checker.testConnection(ConnectionSession.probeBudget(candidate)) &&
            !service.manager.checkingConnection() &&
            (service.manager.currentCandidate()?.key ?: candidate.key) == selectedBefore &&
            expectedNetwork == service.checker.networkKey() &&
            proofRevision == service.manager.healthProofRevision
        if (healthy) {
            ownTunnelProof.element = selectedBefore
            ownTunnelProofNetwork.element = expectedNetwork
            ownTunnelProofRevision.element = proofRevision
            service.manager.confirmInternet(true, selectedBefore, proofRevision)
            service.lastInternetCheckAt = System.currentTimeMillis()
        }
        return healthy
    }
    /**
     * Delegates to connectionHealthEpoch, combining the service's physical epoch, the current
     * status and the proof revision.
     */
    override fun healthEpoch(): Long = connectionHealthEpoch.observe(
        physicalHealthEpoch = service.healthEpoch,
        status = service.manager.status.value,
        proofRevision = service.manager.healthProofRevision,
    )
    override fun checkingConnection(): Boolean = service.manager.checkingConnection()
    /**
     * Falls back to the previous candidate when the manager has no current selection.
     */
    override fun selectedCandidate(previous: ConnectionCandidate): ConnectionCandidate =
        service.manager.currentCandidate() ?: previous
    /**
     * Returns true only when the check yields FAILED. A REACHABLE result, or any other proof,
     * returns false.
     */
    override suspend fun confirmFailure(candidate: ConnectionCandidate): Boolean {
        val startedAt = SystemClock.elapsedRealtime()
        val selectedBefore = service.manager.currentCandidate()?.key ?: candidate.key
        val networkBefore = service.checker.networkKey()
        val proofRevision = service.manager.healthProofRevision
        // This identity is captured before the check. The acceptance test below compares it with
        // one built afterwards, so a change of candidate, network or revision during the check
        // voids the proof.
        val proofIdentity = OwnTunnelProofIdentity(
            candidate = selectedBefore,
            network = networkBefore,
            revision = proofRevision,
        )
        val expected = ExpectedExit.hosts(candidate)
        // The Ref is handed to confirmFailureProof. Whatever it holds afterwards is passed, with
        // the expected exit hosts, to OwnTunnelProof.accepts.
        val address = Ref.ObjectRef<String?>()
        val proof = ConnectionFailureConfirmation.check(
            readStatus = { service.manager.status.value },
            ownHttpsProof = {
                confirmFailureProof(
                    address = address,
                    expected = expected,
                    service = service,
                )
            },
        )
        val reachable = proof == ConnectionFailureProof.REACHABLE
        // Доступный выход подтверждает интернет, только если состояние туннеля
        // за время проверки не изменилось.
        if (
            reachable &&
            OwnTunnelProof.accepts(
                proofIdentity,
                OwnTunnelProofIdentity(
                    candidate = service.manager.currentCandidate()?.key ?: candidate.key,
                    network = service.checker.networkKey(),
                    revision = service.manager.healthProofRevision,
                ),
                service.manager.checkingConnection(),
                address.element,
                expected,
            )
        ) {
            // The stored proof takes the identity from before the check, which the acceptance test
            // has just shown to match the current one.
            ownTunnelProof.element = proofIdentity.candidate
            ownTunnelProofNetwork.element = proofIdentity.network
            ownTunnelProofRevision.element = proofIdentity.revision
            service.manager.confirmInternet(
                ready = true,
                candidate = candidate.key,
                proofRevision = proofIdentity.revision,
            )
        }
        // The check time is updated for any reachable result, even when the identity test rejected
        // the proof.
        if (reachable) {
            service.lastInternetCheckAt = System.currentTimeMillis()
        }
        return proof == ConnectionFailureProof.FAILED
    }

    /**
     * Recovery starts only if a network key exists, this runner still owns the connection, and the
     * manager's current candidate is this candidate. Otherwise it returns OWNER_CHANGED without
     * trying.
     */
    override suspend fun recoverWithReserve(candidate: ConnectionCandidate): WarmRecoveryResult {
        val networkBefore = service.checker.networkKey() ?: return WarmRecoveryResult.OWNER_CHANGED
        val epoch = service.healthEpoch
        if (!isCurrentOwner(networkBefore, epoch) || service.manager.currentCandidate()?.key != candidate.key) {
            return WarmRecoveryResult.OWNER_CHANGED
        }
        // The absolute deadline uses the same budget as the timeout, so the inner routine sees
        // when its time ends. If the timeout fires first, the result is EXHAUSTED.
        val deadline = SystemClock.elapsedRealtime() + WarmReserveRecoveryControl.BUDGET_MILLIS
        return withTimeoutOrNull(WarmReserveRecoveryControl.BUDGET_MILLIS) {
            // Inside the withTimeoutOrNull block, this is the CoroutineScope. The call passes
            // extra named arguments, so it resolves to a separate function and not back into this
            // override.
            this.recoverWithReserve(
                candidate = candidate,
                service = service,
                network = networkBefore,
                deadline = deadline,
                runner = this@RunCandidatesActions,
                commandOwner = commandOwner,
                wakeEpoch = epoch,
                ownTunnelProof = ownTunnelProof,
                ownTunnelProofNetwork = ownTunnelProofNetwork,
                ownTunnelProofRevision = ownTunnelProofRevision,
            )
        } ?: WarmRecoveryResult.EXHAUSTED
    }

    /**
     * Ownership is lost if the session is not permitted, no connection is requested, the command
     * job is inactive, the network changed, or the health epoch moved since the snapshot.
     */
    internal fun isCurrentOwner(networkBefore: String, epoch: Long): Boolean =
        permitted() && service.preferences.connectionRequested() &&
            commandOwner.isActive &&
            service.checker.networkKey() == networkBefore &&
            service.healthEpoch == epoch
    /**
     * May record two events. The first is CONNECTION_LOSS, recorded only when
     * diagnosticsConfirmedConnectionLoss returns a category. The second is always recorded, as
     * NETWORK_CHANGE for "network_changed" and as RECOVERY for any other reason.
     */
    override fun recoveryRequested(candidate: ConnectionCandidate, reason: String, oldNetwork: String, newNetwork: String?) =
        service.reportDiagnostics { network, inForeground, isInteractive ->
            diagnosticsConfirmedConnectionLoss(reason)?.let { category ->
                recordEvent(
                    DiagnosticsEventType.CONNECTION_LOSS,
                    candidate,
                    category,
                    network,
                    service.preferences.reserveCount(),
                    service.manager.status.value.readyReserves,
                    inForeground,
                    isInteractive,
                )
            }
            recordEvent(
                when (reason) {
                    "network_changed" -> DiagnosticsEventType.NETWORK_CHANGE
                    else -> DiagnosticsEventType.RECOVERY
                },
                candidate,
                when (reason) {
                    "health_failed" -> DiagnosticsFailureCategory.VERIFICATION
                    "local_start_unavailable" ->
                        lastAttemptStartupFailure.element?.category
                            ?: DiagnosticsFailureCategory.SERVICE
                    "transport_lost" -> DiagnosticsFailureCategory.PROCESS_EXIT
                    "network_changed" -> DiagnosticsFailureCategory.NETWORK_CHANGED
                    else -> DiagnosticsFailureCategory.UNKNOWN
                },
                network,
                service.preferences.reserveCount(),
                service.manager.status.value.readyReserves,
                inForeground,
                isInteractive,
            )
        }
    /**
     * Judged only from the manager's state, with no network probe.
     */
    override fun transportAlive(): Boolean = service.manager.status.value.state == VpnState.CONNECTED
    /**
     * Binds the catalogue refresh once per connection identity, then re-probes unless the stored
     * proof matches, and only then records success.
     */
    override suspend fun connected(candidate: ConnectionCandidate, network: String?) {
        val currentConnection = ConnectedCatalogueIdentity(
            candidate = candidate.key,
            network = network,
            connectedSince = service.manager.status.value.connectedSince,
        )
        // Обновление каталога привязывается заново только для нового соединения.
        if (catalogueIdentity.element != currentConnection) {
            catalogueIdentity.element = currentConnection
            // A fresh object serves as the owner of each binding, and a new flag is shared with
            // connectedRefresh for that binding alone.
            val generation = Any()
            val fleetRefreshed = Ref.BooleanRef()
            catalogueRefresh.bind(
                owner = generation,
                current = {
                    isCurrentConnection(
                        service = service,
                        commandOwner = commandOwner,
                        expected = currentConnection,
                        candidate = candidate,
                    )
                },
                verified = {
                    isInternetVerified(
                        service = service,
                    )
                },
                refresh = {
                    connectedRefresh(
                        fleetRefreshed = fleetRefreshed,
                        service = service,
                        commandOwner = commandOwner,
                        identity = currentConnection,
                        candidate = candidate,
                    )
                },
            )
        }
        // Без свежего доказательства для этого кандидата, сети и ревизии проверяем туннель заново.
        if (
            ownTunnelProof.element != candidate.key ||
            ownTunnelProofNetwork.element != network ||
            ownTunnelProofRevision.element != service.manager.healthProofRevision
        ) {
            val selectedBefore = service.manager.currentCandidate()?.key ?: candidate.key
            val proofRevision = service.manager.healthProofRevision
            // For example, if healthy stored key K, network N and revision 5, then connected(K, N)
            // at revision 5 skips this probe, while revision 6 forces it. The probe also fails if
            // the manager's selection is not K.
            val transportKeeps = selectedBefore == candidate.key &&
                service.checker.testConnection(ConnectionSession.probeBudget(candidate)) &&
                (service.manager.currentCandidate()?.key ?: candidate.key) == selectedBefore &&
                service.checker.networkKey() == network &&
                proofRevision == service.manager.healthProofRevision &&
                !service.manager.checkingConnection()
            // On failure the internet is marked not ready, and the function returns before any
            // success is recorded or remembered.
            if (!transportKeeps) {
                service.manager.confirmInternet(false)
                return
            }
            ownTunnelProof.element = candidate.key
            ownTunnelProofNetwork.element = network
            ownTunnelProofRevision.element = proofRevision
        }
        val requestedProtocol = service.manager.testProtocol.value
        // If a test protocol was requested but a different transport connected, the request is
        // cleared and the user is told which protocol actually connected.
        if (requestedProtocol != null && requestedProtocol != candidate.transport.type) {
            service.manager.setTestProtocol(null)
            Toast.makeText(service, "Выбранный протокол не подтвердил интернет. Подключён ${ManualConnectionSelection.label(candidate.transport.type)}.", Toast.LENGTH_SHORT).show()
        }
        service.confirmedServer = candidate.server.id to candidate.server.host
        service.lastInternetCheckAt = System.currentTimeMillis()
        // The revision is either the freshly probed one or the stored one that just matched.
        service.manager.confirmInternet(true, candidate.key, ownTunnelProofRevision.element)
        if (serverChange) service.markSwitch("internet_ready")
        // The mode is STANDARD for a direct catalogue node, HIDDEN for a mesh pair with a relay,
        // and MESH otherwise. The per-network memory uses candidateMode instead and is skipped
        // when the network is null.
        service.preferences.rememberSuccess(
            candidate.server.id,
            when {
                DirectCatalogue.node(candidate.server) != null -> "STANDARD"
                MeshPairCatalogue.pair(candidate.server)?.relay != null -> "HIDDEN"
                else -> "MESH"
            }
        )
        network?.let { service.preferences.rememberCandidate(it, candidate.key, service.candidateMode(candidate)) }
    }
}

/**
 * Requires internet readiness, and treats a connection check still in progress as not verified.
 */
internal fun isInternetVerified(service: MelissaVpnService): Boolean =
    service.manager.status.value.internetReady &&
        !service.manager.checkingConnection()

/**
 * All conditions must hold at once. connectedSince, server, protocol, selected candidate key and
 * network must all match the bound identity, so any reconnect or switch makes the refresh stale.
 */
internal fun isCurrentConnection(
    service: MelissaVpnService,
    commandOwner: Job,
    expected: ConnectedCatalogueIdentity,
    candidate: ConnectionCandidate,
): Boolean {
    val status = service.manager.status.value
    return commandOwner.isActive &&
        !service.stopping &&
        !service.systemRevoked &&
        service.preferences.connectionRequested() &&
        status.state == VpnState.CONNECTED &&
        status.connectedSince == expected.connectedSince &&
        status.serverId == candidate.server.id &&
        status.protocol == candidate.transport.type &&
        (service.manager.currentCandidate()?.key ?: candidate.key) ==
        expected.candidate &&
        service.checker.networkKey() == expected.network
}
