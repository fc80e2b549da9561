/*
 * Chooses a connection candidate, connects to it, and then health-checks it until the session
 * stops being permitted, all through the callbacks of an Actions implementation. run picks a
 * candidate from the AdaptivePlan for the current network, attempts it under a time budget, and
 * records the result in the plan. After a success, watch loops over health checks and returns when
 * the network changes, the transport dies or a failure is confirmed, which sends run back to
 * choose again. The plan instance and the injected clock are shared by every loop, so plan history
 * carries across reconnects within one session.
 */
package com.pelvorix.vpn.connection

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The clock is injectable so that backoff and grace-period timing can be driven by a fixed time
 * source.
 */
class ConnectionSession(
    private val plan: AdaptivePlan = AdaptivePlan(),
    private val clock: () -> Long = System::currentTimeMillis
) {
    /**
     * Callbacks the session relies on; members with bodies are defaults that an implementation may
     * override.
     */
    interface Actions {
        fun permitted(): Boolean
        fun network(): String?
        suspend fun awaitNetworkSettled() {
            delay(500L)
        }
        fun healthEpoch(): Long = 0L
        fun candidatesChanged(available: List<ConnectionCandidate>) {}
        fun pressures(): Map<String, Double> = emptyMap()
        fun groups(): Map<String, String> = emptyMap()
        /**
         * By default the requested server is passed through unchanged for every network.
         */
        fun preferredServer(network: String, requested: String?): String? = requested
        /**
         * The default returns the same candidate, so adoptSelected sees no key change and does
         * nothing.
         */
        fun selectedCandidate(previous: ConnectionCandidate): ConnectionCandidate = previous
        fun localStartEpoch(): Long = 0L
        suspend fun awaitLocalStartRetry(delayMillis: Long) {
            delay(delayMillis)
        }
        fun checkingConnection(): Boolean = false
        suspend fun waiting()
        fun startupFailureIsLocal(): Boolean = false
        fun lastSuccess(network: String): String?
        fun attemptBudget(candidate: ConnectionCandidate): Long =
            ConnectionSession.attemptBudget(candidate)
        fun attemptFinished(
            candidate: ConnectionCandidate,
            elapsedMillis: Long,
            result: String
        ) = Unit
        suspend fun attempt(candidate: ConnectionCandidate): Boolean
        suspend fun healthy(candidate: ConnectionCandidate): Boolean
        suspend fun awaitHealthCheck() {
            delay(4000L)
        }
        fun transportAlive(): Boolean = true
        suspend fun confirmFailure(candidate: ConnectionCandidate): Boolean = true
        suspend fun recoverWithReserve(candidate: ConnectionCandidate): WarmRecoveryResult =
            WarmRecoveryResult.NOT_AVAILABLE
        fun recoveryRequested(
            candidate: ConnectionCandidate,
            reason: String,
            oldNetwork: String,
            newNetwork: String?
        ) = Unit
        suspend fun connected(candidate: ConnectionCandidate, network: String?)
        suspend fun disconnect()
    }

    /**
     * Connects to the best available candidate and watches its health until the session is no
     * longer permitted, reconnecting on a lost transport, a changed network or a confirmed
     * failure. A session with nothing left to try ends; either way it ends disconnected.
     */
    suspend fun run(
        candidates: List<ConnectionCandidate>,
        actions: Actions,
        preferred: String? = null,
        preferredCandidates: Set<String> = emptySet(),
        serverChange: Boolean = false,
        responsiveServers: Set<String> = emptySet(),
        orderedCandidates: List<String> = emptyList(),
        expandCandidates: (suspend () -> List<ConnectionCandidate>)? = null,
    ) {
        // Both are reassigned inside the loop: available grows on expansion, and expand is cleared
        // once it has been used.
        var available = candidates
        var expand = expandCandidates
        actions.candidatesChanged(available)
        plan.beginCommand()
        while (actions.permitted()) {
            val network = actions.network()
            if (network == null) {
                actions.waiting()
                actions.awaitHealthCheck()
                continue
            }
            // The session ends only when no candidate is left and no expansion can add more; a
            // missing network waits instead of ending.
            if (available.isEmpty() && expand == null) break
            val now = clock()
            // lastSuccess is only looked up when there is something to compare it against.
            val lastSuccess = available.takeIf { it.isNotEmpty() }?.let { actions.lastSuccess(network) }
            // A recovery probe chosen by the plan takes precedence over normal selection.
            val candidate = plan.recoveryProbe(available, network, now, lastSuccess, orderedCandidates)
                ?: plan.next(
                    available, network, now, lastSuccess,
                    actions.preferredServer(network, preferred),
                    actions.pressures(), actions.groups(),
                    preferredCandidates, serverChange, responsiveServers, orderedCandidates
                )
            if (candidate == null) {
                val more = expand
                if (more != null) {
                    // Clearing expand first means the expansion runs at most once per run, even if
                    // it returns nothing new.
                    expand = null
                    // distinctBy keeps the first occurrence, so an expanded candidate whose key
                    // already exists is dropped in favour of the existing entry.
                    available = (available + more()).distinctBy { it.key }
                    actions.candidatesChanged(available)
                } else {
                    actions.waiting()
                    actions.awaitHealthCheck()
                }
                continue
            }
            val startedAt = clock()
            // withTimeoutOrNull yields null when the budget runs out, so connected is true, false
            // or null; for example, a two-hop candidate that has not finished after 8000 ms gives
            // null and is reported as timeout.
            val connected = withTimeoutOrNull(actions.attemptBudget(candidate)) {
                actions.attemptCandidate(candidate)
            }
            actions.attemptFinished(
                candidate,
                clock() - startedAt,
                when (connected) {
                    true -> "internet_confirmed"
                    null -> "timeout"
                    false -> "failed"
                }
            )
            if (connected != true) {
                // Checking permission here keeps a session that was stopped mid-attempt from
                // recording a failure against the candidate.
                if (!actions.permitted()) break
                // A local start failure is not the candidate's fault: retry without a backoff.
                if (actions.startupFailureIsLocal()) {
                    actions.recoveryRequested(candidate, "local_start_unavailable", network, actions.network())
                    actions.awaitLocalStartRetry(LOCAL_START_RETRY_MILLIS)
                } else {
                    plan.failed(candidate, network, clock())
                }
                continue
            }
            plan.succeeded(candidate, network)
            actions.connected(candidate, network)
            watch(actions, candidate, network)
        }
        actions.disconnectSession()
    }

    /** Health loop of one connection; returns when it has to be replaced or the session ends. */
    private suspend fun watch(actions: Actions, candidate: ConnectionCandidate, network: String) {
        // The Ref holders let adoptSelected reset the selection, failure count and grace start
        // that this loop also reads and writes.
        val selected = Ref.ObjectRef<ConnectionCandidate>().apply { element = candidate }
        val failures = Ref.IntRef()
        val unconfirmedSince = Ref.ObjectRef<Long?>()
        var epoch = actions.healthEpoch()
        while (actions.permitted()) {
            // A changed health epoch runs the next check at once.
            if (actions.healthEpoch() == epoch) actions.awaitHealthCheck()
            epoch = actions.healthEpoch()
            if (!actions.permitted()) return
            if (networkChanged(actions, network)) {
                actions.recoveryRequested(selected.element, "network_changed", network, actions.network())
                return
            }
            // The selection may be replaced before each check, which resets the failure state for
            // the new candidate.
            adoptSelected(actions, selected, failures, unconfirmedSince, this, network)
            // While a connection check is in progress, transport and health checks are skipped for
            // this pass.
            if (actions.checkingConnection()) continue
            if (!actions.transportAlive()) {
                actions.recoveryRequested(selected.element, "transport_lost", network, actions.network())
                return
            }
            if (actions.healthy(selected.element)) {
                failures.element = 0
                unconfirmedSince.element = null
                continue
            }
            // A single failed check may be a blip; the second one in a row is looked at closely.
            if (++failures.element < 2) continue
            if (!actions.confirmFailure(selected.element)) {
                // An unconfirmed failure is tolerated for a grace period.
                val since = unconfirmedSince.element ?: clock().also { unconfirmedSince.element = it }
                if (clock() - since < VpnRecoveryPolicy.AMBIGUOUS_FAILURE_GRACE_MILLIS) continue
            }
            // RECOVERED adopts whatever selection the reserve recovery left in place;
            // OWNER_CHANGED keeps watching without resetting the failure count.
            when (actions.recoverWithReserve(selected.element)) {
                WarmRecoveryResult.RECOVERED -> {
                    adoptSelected(actions, selected, failures, unconfirmedSince, this, network)
                    continue
                }
                WarmRecoveryResult.OWNER_CHANGED -> continue
                else -> Unit
            }
            // Only when reserve recovery does neither is the failure recorded in the plan and
            // watch ends, so run picks another candidate.
            actions.recoveryRequested(selected.element, "health_failed", network, actions.network())
            plan.failed(selected.element, network, clock())
            return
        }
    }

    private suspend fun networkChanged(actions: Actions, network: String?): Boolean {
        // Already being on the connection's network means no change, so the settle wait is skipped.
        if (actions.network() == network) return false
        actions.awaitNetworkSettled()
        // Reported as changed only if the network still differs after settling, so a brief switch
        // that returns to the connection's network is ignored.
        return actions.network() != network
    }

    /**
     * Returns whether the selection changed; callers here ignore the result.
     */
    private suspend fun adoptSelected(
        actions: Actions,
        selected: Ref.ObjectRef<ConnectionCandidate>,
        failures: Ref.IntRef,
        unconfirmedSince: Ref.ObjectRef<Long?>,
        session: ConnectionSession,
        network: String
    ): Boolean {
        val newSelection = actions.selectedCandidate(selected.element)
        if (newSelection.key == selected.element.key) return false
        selected.element = newSelection
        failures.element = 0
        unconfirmedSince.element = null
        // Success is recorded in the plan, under the connection's network, before connected() is
        // notified.
        session.plan.succeeded(newSelection, network)
        actions.connected(newSelection, network)
        return true
    }

    companion object {
        private const val LOCAL_START_RETRY_MILLIS = 10_000L

        // 1 = direct, 2 = through a mesh entry, 3 = through a mesh entry and relay.
        private fun hops(candidate: ConnectionCandidate): Int {
            // A transport that has its own mesh entry wins; otherwise the first server protocol
            // with a mesh entry is used. For example, a direct transport on a server whose
            // protocol has both entry and relay counts as 3 hops.
            val p = candidate.transport.takeIf { it.meshEntryId != null }
                ?: candidate.server.protocols.firstOrNull { it.meshEntryId != null }
            return when {
                p?.meshRelayId != null -> 3
                p?.meshEntryId != null -> 2
                else -> 1
            }
        }

        fun attemptBudget(candidate: ConnectionCandidate): Long =
            when (hops(candidate)) {
                3 -> 15000L
                2 -> 8000L
                else -> 4000L
            }

        /**
         * Uses the same hop ranking as attemptBudget, with shorter limits at each level.
         */
        fun probeBudget(candidate: ConnectionCandidate): Long =
            when (hops(candidate)) {
                3 -> 6000L
                2 -> 4000L
                else -> 3000L
            }
    }
}
