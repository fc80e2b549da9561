/*
 * Chooses which connection candidate to try next on each network and decides when a candidate may
 * be probed again despite failure backoff. A per-network History holds exponential failure
 * backoff, the failures of the current command pass, the last failed candidate and recovery-probe
 * bookkeeping, with at most eight networks kept. Callers report outcomes through failed and
 * succeeded, and those records drive available, next and recoveryProbe. beginCommand starts a new
 * pass, and failedInCurrentPass asks whether a candidate already failed in it.
 */
package com.pelvorix.vpn.connection

import com.pelvorix.vpn.data.model.ProtocolConfig

class AdaptivePlan {

    /**
     * One candidate's backoff: its failure count (at most 5), when it becomes available again,
     * when it last failed, and a per-network increasing sequence that orders failures across
     * candidates.
     */
    private data class Failure(
        val count: Int,
        val retryAt: Long,
        val failedAt: Long,
        val sequence: Long
    )

    /**
     * State for one network; ranks, pressures and groups cache the last load ranking and the
     * inputs it came from, and exhaustedSince marks when every recovery candidate first became
     * unavailable.
     */
    private data class History(
        val failures: MutableMap<String, Failure> = mutableMapOf(),
        var lastFailure: ConnectionCandidate? = null,
        var ranks: Map<String, Int> = emptyMap(),
        var pressures: Map<String, Double> = emptyMap(),
        var groups: Map<String, String> = emptyMap(),
        var exhaustedSince: Long? = null,
        var lastRecoveryProbeAt: Long? = null,
        val recoveryOrder: MutableMap<String, Long> = mutableMapOf(),
        var recoverySequence: Long = 0,
        val currentPassFailures: MutableMap<String, Long> = mutableMapOf(),
        var failureSequence: Long = 0
    )

    private companion object {
        /**
         * Minimum gap between any two recovery probes, and how long candidates must stay exhausted
         * before the first probe, on the same clock as now.
         */
        const val RECOVERY_PROBE_INTERVAL = 10 * 1_000L
        /**
         * How long ago the last successful candidate must have failed before it may be probed
         * while other candidates remain available.
         */
        const val KNOWN_GOOD_PROBE_INTERVAL = 20 * 1_000L
    }

    private val histories = mutableMapOf<String, History>()

    // Starts a new command pass: the last failure and the per-pass failure counts are reset on every
    // network, while failure backoff is kept.
    fun beginCommand() = histories.values.forEach { history ->
        history.lastFailure = null
        history.currentPassFailures.clear()
    }

    /**
     * A candidate with no recorded failure counts as available; otherwise it becomes available
     * once now reaches its retryAt, inclusive.
     */
    fun available(
        candidate: ConnectionCandidate,
        network: String,
        now: Long
    ) = (history(network).failures[candidate.key]?.retryAt ?: 0L) <= now

    private fun history(network: String): History {
        val history = histories.getOrPut(network) { History() }
        // The map keeps insertion order and getOrPut does not reorder it, so adding a ninth
        // network drops the one inserted earliest, along with its backoff, even if it was used
        // recently.
        while (histories.size > 8) histories.remove(histories.keys.first())
        return history
    }

    /**
     * True from the first failure reported after beginCommand or succeeded until the next of those
     * calls.
     */
    fun failedInCurrentPass(
        candidate: ConnectionCandidate,
        network: String
    ) = history(network).currentPassFailures.containsKey(candidate.key)

    /**
     * Returns the best available candidate, or null when every candidate is backed off; a non-null
     * result clears the exhausted mark that recoveryProbe relies on.
     */
    fun next(
        candidates: List<ConnectionCandidate>,
        network: String,
        now: Long,
        lastSuccess: String?,
        preferredServer: String? = null,
        pressures: Map<String, Double> = emptyMap(),
        groups: Map<String, String> = emptyMap(),
        preferredCandidates: Set<String> = emptySet(),
        serverChange: Boolean = false,
        responsiveServers: Set<String> = emptySet(),
        orderedCandidates: List<String> = emptyList()
    ): ConnectionCandidate? {
        val history = history(network)
        // An explicit candidate order takes precedence: the first available candidate in that order
        // is used.
        if (orderedCandidates.isNotEmpty()) {
            val byKey = candidates.associateBy(ConnectionCandidate::key)
            val next = orderedCandidates.firstNotNullOfOrNull { key ->
                byKey[key]?.takeIf { available(it, network, now) }
            }
            if (next != null) history.exhaustedSince = null
            return next
        }

        val hosts = candidates.map { it.server.host }.distinct()
        // Ranks are recomputed only when the host set, pressures or groups change; copies are
        // stored so the next call compares against the inputs as they were.
        if (history.ranks.keys != hosts.toSet() ||
            history.pressures != pressures || history.groups != groups
        ) {
            history.ranks = LoadDistribution.ranks(hosts, pressures, groups = groups)
            history.pressures = pressures.toMap()
            history.groups = groups.toMap()
        }
        val rank = history.ranks
        val lastFailure = history.lastFailure
        // True when the last failed route (same tier) has no candidate left that is both untried in
        // this pass and available.
        val failedGroupExhausted = lastFailure?.let { failed ->
            candidates.filter { it.routeTier == failed.routeTier && sameRoute(groups, it, failed) }
                .none { it.key !in history.currentPassFailures && available(it, network, now) }
        } == true
        // Each comparator only breaks ties left by the ones before it. Putting the last failed
        // route first keeps other candidates on the same node or mesh path ahead of other routes,
        // and only after that do candidates sharing TCP, transport type or host with the last
        // failure move later.
        val next = candidates.filter { available(it, network, now) }
            .sortedWith(
                compareBy(
                    // On a server change, direct candidates on servers that have not responded sort later.
                    { if (serverChange && responsiveServers.isNotEmpty() &&
                            it.routeTier == 0 && it.server.id !in responsiveServers
                        ) 1 else 0 },
                    { it.routeTier },
                    // Servers that have not responded sort after responsive ones.
                    { if (responsiveServers.isNotEmpty() && it.server.id !in responsiveServers) 1 else 0 },
                    { if (it.key in preferredCandidates) 0 else 1 },
                    { if (failedGroupExhausted)
                        // Once the failed route is used up, candidates that failed fewer times in
                        // this pass come first; one with no failure in the pass counts as 0.
                        history.currentPassFailures[it.key] ?: 0L else 0L },
                    { if (lastFailure?.let { failed -> sameRoute(groups, it, failed) } == true) 0 else 1 },
                    { if (preferredServer != null && it.server.id == preferredServer) 0 else 1 },
                    { if (it.key == lastSuccess) 0 else 1 },
                    { history.failures[it.key]?.count ?: 0 },
                    { if (LoadDistribution.overloaded(it.server.host, hosts, pressures)) 1 else 0 },
                    { if (lastFailure?.isTcp == it.isTcp) 1 else 0 },
                    { if (lastFailure?.transport?.type == it.transport.type) 1 else 0 },
                    { if (lastFailure?.server?.host == it.server.host) 1 else 0 },
                    { rank[it.server.host] ?: 0 },
                    { it.server.priority }
                )
            ).firstOrNull()
        if (next != null) history.exhaustedSince = null
        return next
    }

    private fun routeKey(
        groups: Map<String, String>,
        candidate: ConnectionCandidate
    ): String {
        // Uses the candidate's own transport when it names a direct node or mesh entry, else the
        // first such protocol of its server; otherwise the key falls back to the host's group,
        // then the host.
        val route = candidate.transport.takeIf { it.directNodeId != null || it.meshEntryId != null }
            ?: candidate.server.protocols.firstOrNull { it.directNodeId != null || it.meshEntryId != null }
            ?: candidate.transport
        // For example, a route with meshEntryId e and no relay or exit gives "mesh/e//", and a
        // host with no group and no route ids gives the host itself.
        return route.directNodeId?.let { "direct/$it" } ?: route.meshEntryId?.let {
            "mesh/$it/${route.meshRelayId.orEmpty()}/${route.meshExitId.orEmpty()}"
        } ?: groups[candidate.server.host] ?: candidate.server.host
    }

    private fun sameRoute(
        groups: Map<String, String>,
        candidate: ConnectionCandidate,
        failed: ConnectionCandidate
    ) = routeKey(groups, candidate) == routeKey(groups, failed)

    /**
     * Returns a candidate to retry despite backoff, or null; a non-null result is recorded and
     * starts the shared probe interval.
     */
    fun recoveryProbe(
        candidates: List<ConnectionCandidate>,
        network: String,
        now: Long,
        lastSuccess: String?,
        orderedCandidates: List<String> = emptyList(),
        // When false, no probe is returned while any candidate is still available.
        allowKnownGoodProbe: Boolean = true
    ): ConnectionCandidate? {
        val history = history(network)
        var recoveryCandidates = candidates
        if (orderedCandidates.isNotEmpty()) {
            val byKey = candidates.associateBy(ConnectionCandidate::key)
            // Order keys missing from candidates are dropped, and candidates absent from the order
            // are not considered.
            recoveryCandidates = orderedCandidates.mapNotNull(byKey::get)
        }
        if (recoveryCandidates.isEmpty()) return null
        val exhausted = recoveryCandidates.none { available(it, network, now) }
        val next = if (!exhausted) {
            history.exhaustedSince = null
            if (!allowKnownGoodProbe) return null
            // Only the last successful candidate may be probed while others are still available.
            (recoveryCandidates.firstOrNull { it.key == lastSuccess } ?: return null)
                .let { known ->
                // An available candidate on an earlier route tier takes precedence.
                if (recoveryCandidates.any { it.routeTier < known.routeTier && available(it, network, now) }) return null
                // Probe it only while it is still backed off, its failure is old enough, and a later
                // failure has been recorded for another candidate.
                val failure = history.failures[known.key] ?: return null
                // Example: the known candidate failed at 0 with retryAt 300 000; at now 25 000 it
                // is still backed off and more than 20 000 has passed, so it is probed only if
                // another candidate failed later, with a larger sequence.
                if (failure.retryAt <= now ||
                    now - failure.failedAt < KNOWN_GOOD_PROBE_INTERVAL ||
                    history.failures.values.none { it.sequence > failure.sequence }
                ) return null
                known
            }
        } else {
            // The first call that finds everything exhausted records the time and returns null, so
            // a probe comes at least 10 000 later; never-probed candidates have order 0 and go
            // before any probed one.
            val since = history.exhaustedSince ?: now.also { history.exhaustedSince = it }
            if (now - since < RECOVERY_PROBE_INTERVAL) return null
            // Probe the least recently probed candidate, preferring the last successful one on ties.
            recoveryCandidates.minWithOrNull(
                compareBy(
                    { history.recoveryOrder[it.key] ?: 0L },
                    { if (it.key != lastSuccess) 1 else 0 }
                )
            ) ?: return null
        }
        // Both branches share this limit, so no two probes of either kind are issued within 10 000
        // of each other.
        history.lastRecoveryProbeAt?.let { previous ->
            if (now - previous < RECOVERY_PROBE_INTERVAL) return null
        }
        // Drop probe order for keys absent from the current candidates.
        val currentKeys = recoveryCandidates.map { it.key }.toSet()
        history.recoveryOrder.keys.retainAll(currentKeys)
        history.lastRecoveryProbeAt = now
        // The sequence grows with each probe, so recently probed candidates sort last until
        // succeeded resets it.
        history.recoveryOrder[next.key] = ++history.recoverySequence
        return next
    }

    fun failed(
        candidate: ConnectionCandidate,
        network: String,
        now: Long
    ) {
        val history = history(network)
        // The delay doubles from 300 000 per failure and is capped: counts 1, 2 and 3 give 300
        // 000, 600 000 and 900 000 (1 200 000 capped), and every later failure keeps 900 000.
        val count = (history.failures[candidate.key]?.count ?: 0).plus(1).coerceAtMost(5)
        history.failures[candidate.key] =
            Failure(count, now + (5 * 60_000L shl (count - 1)).coerceAtMost(15 * 60_000L), now, ++history.failureSequence)
        // Counted apart from the capped count above; cleared by beginCommand and succeeded.
        history.currentPassFailures[candidate.key] =
            (history.currentPassFailures[candidate.key] ?: 0L) + 1L
        history.lastFailure = candidate
    }

    fun succeeded(
        candidate: ConnectionCandidate,
        network: String
    ) {
        val history = history(network)
        // Only this candidate's backoff is removed; other candidates on the network stay backed
        // off.
        history.failures.remove(candidate.key)
        history.lastFailure = null
        history.currentPassFailures.clear()
        history.exhaustedSince = null
        history.recoveryOrder.clear()
        history.recoverySequence = 0
    }
}
