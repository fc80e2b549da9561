/*
 * Records how long each allowed observer's probe spent in each phase and how it ended, then
 * freezes that into plain maps for reporting. Each observer is begun once. Phase and complete
 * charge the time since the last change to the current phase through advance. Updates are ignored
 * once an observer has an outcome or the diagnostics are frozen, and repeated freezes reuse the
 * first freeze time.
 */
package com.pelvorix.vpn.core

/** Bounded phase timings for one or two reserve-probe observers. */
internal class ProbePhaseDiagnostics(
    observers: Set<Observer>,
    private val clock: () -> Long,
) {
    enum class Observer { PRIMARY, INDEPENDENT, PHYSICAL, VPN }

    enum class Phase {
        QUEUED,
        SOCKS,
        TLS,
        HTTP_RESPONSE,
        DNS,
        HTTPS_RESPONSE_HEADERS,
        HTTP_BODY,
    }

    enum class Outcome {
        SUCCESS,
        SOCKS_FAILURE,
        TLS_FAILURE,
        TIMEOUT,
        HTTP_FAILURE,
        EXIT_MISMATCH,
        UNEXPECTED,
        CANCELLED,
        FAILED,
        NETWORK_CHANGED,
        UNEXPECTED_TARGET,
        HTTP_ERROR,
    }

    private data class Entry(
        val started: Long,
        var changed: Long,
        var phase: Phase = Phase.QUEUED,
        var outcome: Outcome? = null,
        val durations: MutableMap<Phase, Long> = linkedMapOf(),
    )

    private val allowed = observers.toSet()
    private val started = clock()
    private val entries = linkedMapOf<Observer, Entry>()
    private var frozenAt: Long? = null

    init {
        // Duplicate observers collapse in the set, so two copies of one observer count as one.
        require(allowed.size in 1..2)
    }

    @Synchronized
    fun begin(observer: Observer) {
        if (frozenAt != null || observer !in allowed || entries.containsKey(observer)) return
        // Clamping to the construction time keeps startOffsetMs from going negative if the clock
        // steps backward.
        val now = clock().coerceAtLeast(started)
        entries[observer] = Entry(started = now, changed = now)
    }

    @Synchronized
    fun phase(observer: Observer, phase: Phase) {
        val entry = entries[observer] ?: return
        if (frozenAt != null || entry.outcome != null || entry.phase == phase) return
        advance(entry, clock())
        entry.phase = phase
    }

    @Synchronized
    fun complete(observer: Observer, outcome: Outcome) {
        val entry = entries[observer] ?: return
        if (frozenAt != null || entry.outcome != null) return
        advance(entry, clock())
        entry.outcome = outcome
    }

    /**
     * Maps each probe outcome one-to-one onto the diagnostic enum and takes the same lock through
     * the synchronized overload.
     */
    fun complete(observer: Observer, outcome: ReserveProbeOutcome) = complete(
        observer,
        when (outcome) {
            ReserveProbeOutcome.SUCCESS -> Outcome.SUCCESS
            ReserveProbeOutcome.SOCKS_FAILURE -> Outcome.SOCKS_FAILURE
            ReserveProbeOutcome.TLS_FAILURE -> Outcome.TLS_FAILURE
            ReserveProbeOutcome.TIMEOUT -> Outcome.TIMEOUT
            ReserveProbeOutcome.HTTP_FAILURE -> Outcome.HTTP_FAILURE
            ReserveProbeOutcome.EXIT_MISMATCH -> Outcome.EXIT_MISMATCH
            ReserveProbeOutcome.UNEXPECTED -> Outcome.UNEXPECTED
        },
    )

    @Synchronized
    fun freeze(): List<Map<String, Any>> {
        // The first freeze fixes the terminal time, so later snapshots report identical durations.
        val terminal = frozenAt ?: clock().coerceAtLeast(started).also { frozenAt = it }
        return entries.map { (observer, entry) ->
            if (entry.outcome == null) advance(entry, terminal)
            mapOf(
                "observer" to observer.name,
                "phase" to entry.phase.name,
                "outcome" to (entry.outcome?.name ?: "RUNNING"),
                "startOffsetMs" to bounded(entry.started - started),
                "durationMs" to bounded(entry.changed - entry.started),
                "phaseDurationMs" to entry.durations.mapKeys { it.key.name },
            )
        }
    }

    private fun advance(entry: Entry, at: Long) {
        // A backward clock adds zero here. For example, if changed is 1000, at is 1500 and TLS
        // already holds 200, TLS becomes 700, and both the step and the sum are capped at 60000.
        val monotonic = at.coerceAtLeast(entry.changed)
        entry.durations[entry.phase] = bounded(entry.durations[entry.phase].orZero() + bounded(monotonic - entry.changed))
        entry.changed = monotonic
    }

    // Keeps every reported duration within zero to one minute.
    private fun bounded(value: Long): Long = value.coerceIn(0L, 60_000L)
    private fun Long?.orZero(): Long = this ?: 0
}
