package com.pelvorix.vpn.connection

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

class ConnectionSession(
    private val plan: AdaptivePlan = AdaptivePlan(),
    private val clock: () -> Long = System::currentTimeMillis
) {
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
        fun preferredServer(network: String, requested: String?): String? = requested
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

    private suspend fun runNetworkChanged(actions: Actions, reclaim: String?): Boolean {
        // Already being on the reclaim network means no change, so the settle wait is skipped.
        if (actions.network() == reclaim) return false
        actions.awaitNetworkSettled()
        // Reported as changed only if the network still differs after settling, so a brief switch
        // that returns to the reclaim network is ignored.
        return actions.network() != reclaim
    }

    private suspend fun runAdoptSelected(
        actions: Actions,
        selected: Ref.ObjectRef<ConnectionCandidate>,
        failures: Ref.IntRef,
        timeoutRef: Ref.ObjectRef<Long?>,
        session: ConnectionSession,
        reclaim: String?
    ): Boolean {
        val newSelection = actions.selectedCandidate(selected.element)
        // Selections are matched by key, so a replacement with the same key returns false and
        // leaves counters, timeout and plan untouched.
        if (newSelection.key == selected.element.key) return false
        selected.element = newSelection
        // The adopted candidate starts with no failures and no pending timeout.
        failures.element = 0
        timeoutRef.element = null
        // Success is recorded in the plan, under the reclaim network, before connected() is
        // notified.
        session.plan.succeeded(newSelection, reclaim)
        actions.connected(newSelection, reclaim)
        return true
    }

    companion object {
        // 1 = direct, 2 = through a mesh entry, 3 = through a mesh entry and relay.
        private fun hops(candidate: ConnectionCandidate): Int {
            // The candidate's own transport wins when it has a mesh entry. Otherwise the first
            // server protocol with one is used, and with neither the candidate counts as direct.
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
         * Probes get shorter limits than full attempts at the same hop count, for example 6000 ms
         * against 15000 ms at three hops.
         */
        fun probeBudget(candidate: ConnectionCandidate): Long =
            when (hops(candidate)) {
                3 -> 6000L
                2 -> 4000L
                else -> 3000L
            }
    }
}
