/*
 * Keeps a persisted queue of diagnostics events that is collected and uploaded only while consent
 * is in force. Every change runs under one lock, saves the whole state through the store, then
 * republishes the settings to a volatile field that capture reads without locking. A revision ties
 * each captured event, consent request and upload attempt to the settings it was made under; every
 * settings change bumps it, so stale work is refused. Uploads claim a batch under the lock, send
 * it outside, then apply the outcome only if nothing changed meanwhile.
 */
package com.pelvorix.vpn.diagnostics

/**
 * An upload is due once this many events are queued with no failures pending; it is also the
 * largest batch sent at once.
 */
const val DIAGNOSTICS_BATCH_EVENTS = 20
/**
 * Wait after the first event enters an empty queue, and after a finished upload, before the next
 * attempt.
 */
const val DIAGNOSTICS_BATCH_WAIT_MS = 60_000L

// Seven days.
const val DIAGNOSTICS_MAX_AGE_MS = 604_800_000L

// Six hours.
const val DIAGNOSTICS_MAX_BACKOFF_MS = 21_600_000L
const val DIAGNOSTICS_MAX_EVENTS = 200

internal class DiagnosticsEngine(
    private val store: DiagnosticsStore,
    private val sender: DiagnosticsSender,
    private val clock: () -> Long,
    private val changed: (DiagnosticsSettings) -> Unit = {},
) {
    private val lock = Any()
    // Token of the upload in flight; while non-null, no second upload starts.
    private var active: DiagnosticsCancellation? = null
    // An unreadable store starts over with default state instead of failing construction.
    private var state = try {
        store.load()
    } catch (_: Exception) {
        DiagnosticsStoredState()
    }

    // Readable without the lock; only publishSettings writes it.
    @Volatile
    private var publishedSettings = state.settings

    init {
        synchronized(lock) {
            val before = state
            val settings = state.settings
            // State saved under another consent version, or with a negative revision, is discarded
            // whole, queue included.
            if (settings.consentVersion != DIAGNOSTICS_CONSENT_VERSION || settings.revision < 0) {
                state = DiagnosticsStoredState(settings = DiagnosticsSettings(revision = 1))
            }
            state = state.copy(
                nextSequence = state.nextSequence.coerceAtLeast(1),
                failures = state.failures.coerceIn(0, 16),
                nextAttemptAtMs = state.nextAttemptAtMs
                    .coerceIn(0, safeFuture(clock(), DIAGNOSTICS_MAX_BACKOFF_MS)),
            )
            prune()
            val largest = state.queue.maxOfOrNull(QueuedDiagnosticsEvent::sequence) ?: 0L
            state = if (largest == Long.MAX_VALUE) {
                // Stored values are untrusted. Never let a spent counter block new events.
                state.copy(queue = emptyList(), nextSequence = 1L)
            } else {
                // New sequences stay above any already queued, e.g. a queue holding 41 with
                // nextSequence 5 resumes at 42.
                state.copy(nextSequence = maxOf(state.nextSequence, largest + 1))
            }
            if (state != before) persist() else publishSettings()
        }
    }

    fun settings(): DiagnosticsSettings = publishedSettings

    fun queuedEvents(): Int = synchronized(lock) {
        prune()
        state.queue.size
    }

    fun requestEnabled(enabled: Boolean): DiagnosticsConsentRequest? = synchronized(lock) {
        val current = state.settings
        if (!enabled) {
            // Withdrawal stops any in-flight upload, drops queue and counters, and publishes
            // before clearing storage so lock-free captures stop at once.
            cancelActive()
            state = DiagnosticsStoredState(
                settings = current.copy(enabledPreference = false, revision = next(current.revision))
            )
            publishSettings()
            // A failed clear is ignored; the save that follows still records the disabled
            // settings.
            runCatching { store.clear() }
            persist()
            null
        } else if (current.collectionEnabled) {
            null
        } else {
            // A pending request keeps its revision, so asking twice yields the same revision;
            // otherwise a fresh pending state with a bumped revision replaces everything.
            val updated = if (current.needsConsent) current else DiagnosticsSettings(
                enabledPreference = true,
                consent = DiagnosticsConsent.PENDING,
                revision = next(current.revision),
            )
            state = DiagnosticsStoredState(settings = updated)
            // No request is handed out unless the pending state was saved.
            if (persist()) DiagnosticsConsentRequest(updated.revision) else null
        }
    }

    fun decideConsent(request: DiagnosticsConsentRequest, accepted: Boolean): Boolean = synchronized(lock) {
        val current = state.settings
        // A request whose revision was bumped by any later change is refused.
        if (!current.needsConsent || current.revision != request.revision) return@synchronized false
        cancelActive()
        state = DiagnosticsStoredState(
            settings = DiagnosticsSettings(
                enabledPreference = accepted,
                consent = if (accepted) DiagnosticsConsent.ACCEPTED else DiagnosticsConsent.REJECTED,
                revision = next(current.revision),
            )
        )
        if (!accepted) publishSettings()
        if (!accepted) runCatching { store.clear() }
        persist()
    }

    // The factory runs without the lock, so it may be slow. Settings are read before and compared
    // after it runs; a change in between, such as withdrawn consent, discards the event.
    fun capture(factory: () -> DiagnosticsEvent?): CapturedDiagnosticsEvent? {
        val settings = publishedSettings
        if (!settings.collectionEnabled) return null
        val event = try {
            factory()?.takeIf(DiagnosticsEvent::valid)
        } catch (_: Exception) {
            null
        } ?: return null
        if (publishedSettings != settings) return null
        return CapturedDiagnosticsEvent(settings.revision, event)
    }

    fun record(factory: () -> DiagnosticsEvent): Boolean {
        val captured = capture(factory) ?: return false
        return recordCaptured(captured)
    }

    // Rechecks under the lock, since settings may have changed after capture.
    fun recordCaptured(captured: CapturedDiagnosticsEvent): Boolean = synchronized(lock) {
        val current = state.settings
        if (!current.collectionEnabled || current.revision != captured.consentRevision ||
            !captured.event.valid()) return@synchronized false
        prune()
        val now = clock().coerceAtLeast(0)
        val appended = QueuedDiagnosticsEvent(state.nextSequence, now, captured.event)
        // Appending to a full queue of 200 drops its oldest entry.
        val queue = (state.queue + appended).takeLast(DIAGNOSTICS_MAX_EVENTS)
        val wasIdle = state.queue.isEmpty()
        state = state.copy(
            queue = queue,
            nextSequence = next(state.nextSequence),
            nextAttemptAtMs = when {
                wasIdle -> safeFuture(
                    now,
                    DIAGNOSTICS_BATCH_WAIT_MS,
                )

                // A full batch uploads now: the twentieth event at time 1000 sets 1000 unless an
                // earlier time was set. During backoff the failure schedule is kept.
                queue.size >= DIAGNOSTICS_BATCH_EVENTS &&
                    state.failures == 0 -> minOf(state.nextAttemptAtMs, now)

                else -> state.nextAttemptAtMs
            },
        )
        persist()
    }

    fun delayUntilNextUploadMs(): Long? = synchronized(lock) {
        val before = state.queue.size
        prune()
        if (before != state.queue.size) persist()
        // Null means nothing to wait for: collection off, queue empty, or an upload in flight.
        if (!state.settings.collectionEnabled || state.queue.isEmpty() || active != null) return@synchronized null
        (state.nextAttemptAtMs - clock()).coerceAtLeast(0)
    }

    fun uploadOne(): Boolean {
        data class Attempt(
            val revision: Long,
            val entries: List<QueuedDiagnosticsEvent>,
            val cancel: DiagnosticsCancellation,
        )

        // The return false exits uploadOne itself; setting active keeps other callers from
        // starting a parallel upload.
        val attempt = synchronized(lock) {
            prune()
            if (!state.settings.collectionEnabled || state.queue.isEmpty() || active != null ||
                clock() < state.nextAttemptAtMs) return false
            DiagnosticsCancellation()
                .also { active = it }
                .let { Attempt(state.settings.revision, state.queue.take(DIAGNOSTICS_BATCH_EVENTS), it) }
        }
        // A token already cancelled, or a throwing sender, counts as a retry.
        val result = try {
            if (attempt.cancel.isCancelled) {
                DiagnosticsSendResult.Retry()
            } else {
                sender.send(attempt.entries.map(QueuedDiagnosticsEvent::event), attempt.cancel)
            }
        } catch (_: Exception) {
            DiagnosticsSendResult.Retry()
        }
        return synchronized(lock) {
            if (active === attempt.cancel) active = null
            // A cancelled attempt, or one begun under another revision, changes nothing and
            // reports false.
            if (attempt.cancel.isCancelled ||
                !state.settings.collectionEnabled || state.settings.revision != attempt.revision) {
                return@synchronized false
            }
            prune()
            val now = clock().coerceAtLeast(0)
            when (result) {
                DiagnosticsSendResult.Accepted, DiagnosticsSendResult.Drop -> {
                    // Removes by sequence, not position, because pruning or trimming may have
                    // changed the queue during the send; Drop discards the batch like acceptance.
                    val uploaded = attempt.entries.mapTo(mutableSetOf(), QueuedDiagnosticsEvent::sequence)
                    state = state.copy(
                        queue = state.queue.filterNot { it.sequence in uploaded },
                        failures = 0,
                        nextAttemptAtMs = safeFuture(
                            now,
                            DIAGNOSTICS_BATCH_WAIT_MS,
                        ),
                    )
                }

                is DiagnosticsSendResult.Retry -> {
                    val failures = (state.failures + 1).coerceAtMost(16)
                    // Doubles from 30 s: one failure gives 30 000 ms, ten give 15 360 000 ms,
                    // eleven give 30 720 000 ms, which the next line caps at six hours. Capping
                    // failures at 16 keeps the shift clear of overflow.
                    val exponential = 30_000L shl (failures - 1)
                    val backoff = minOf(exponential, DIAGNOSTICS_MAX_BACKOFF_MS)
                    // The result's own delay, clamped to six hours, wins when longer than the
                    // backoff.
                    val retry = result.retryAfterMs.coerceIn(0, DIAGNOSTICS_MAX_BACKOFF_MS)
                    state = state.copy(
                        failures = failures,
                        nextAttemptAtMs = safeFuture(
                            now,
                            maxOf(backoff, retry),
                        ),
                    )
                }
            }
            // Returns whether the outcome was saved, not whether the batch was accepted.
            persist()
        }
    }

    // The in-flight upload sees its token cancelled when it returns and discards its result.
    private fun cancelActive() {
        active?.cancel()
        active = null
    }

    // Empties the queue when collection is off; otherwise keeps events with positive sequence,
    // valid content and a creation time from seven days ago up to now, so future times drop too,
    // then the first of duplicate sequences and the newest 200.
    private fun prune() {
        val now = clock().coerceAtLeast(0)
        val retained = if (!state.settings.collectionEnabled) emptyList() else {
            state.queue.filter { event ->
                event.sequence > 0 &&
                    event.createdAtMs in (now - DIAGNOSTICS_MAX_AGE_MS).coerceAtLeast(0)..now &&
                    event.event.valid()
            }.distinctBy(QueuedDiagnosticsEvent::sequence).takeLast(DIAGNOSTICS_MAX_EVENTS)
        }
        state = state.copy(queue = retained)
    }

    private fun persist(): Boolean = try {
        store.save(state)
        publishSettings()
        true
    } catch (_: Exception) {
        // Never continue collecting with an unsettled or uncertain consent/storage state.
        cancelActive()
        // This disabled state stays in memory only; its bumped revision voids outstanding requests
        // and captured events.
        state = DiagnosticsStoredState(
            settings = DiagnosticsSettings(
                enabledPreference = false,
                revision = next(state.settings.revision),
            )
        )
        publishSettings()
        false
    }

    // Every caller holds the lock, so the callback runs inside it.
    private fun publishSettings() {
        publishedSettings = state.settings
        changed(state.settings)
    }

    // Wraps to 1 at the maximum, so sequences and revisions stay positive.
    private fun next(value: Long): Long = if (value == Long.MAX_VALUE) 1L else value + 1

    // Saturating addition for non-negative offsets: a base within offset of Long.MAX_VALUE yields
    // Long.MAX_VALUE instead of wrapping negative.
    private fun safeFuture(base: Long, offset: Long): Long =
        if (base > Long.MAX_VALUE - offset) Long.MAX_VALUE else base + offset
}
