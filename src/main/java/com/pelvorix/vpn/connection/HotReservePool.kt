/*
 * Keeps one selected transport candidate plus up to two warmed-up reserves, each prepared into an
 * endpoint and re-probed on a timer, and lets a caller swap a failing primary for a ready reserve.
 * start() proves the primary, then runs a replenish loop that fills empty or rejected slots, a
 * per-entry watch loop that refreshes or rejects each entry, and a monitor loop that puts a stale
 * primary into checking. All mutable state is guarded by lock. Probes run outside it, and their
 * results are applied only if the entry's slot, endpoint, revision and generation counters are
 * unchanged. Warm recovery must go beginWarmRecovery, then promoteWarmReserve (repeatable), then
 * finishWarmRecovery. Observers are notified through publish() after every change.
 */
package com.pelvorix.vpn.connection

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Pool over candidates of type C that prepare() turns into endpoints of type E. The key function
 * gives each candidate its identity for dedupe, cooldown and attempt counting. epoch() names the
 * current physical network, and clock() supplies the millisecond times stored in readyAt,
 * checkingSince and cooling.
 */
class HotReservePool<C, E>(
    candidates: List<C>,
    internal val key: (C) -> String,
    reserveCount: Int,
    internal val epoch: () -> String?,
    internal val clock: () -> Long,
    internal val prepare: suspend (Int, C) -> E,
    internal val probe: suspend (C, E) -> Boolean,
    internal val dispose: suspend (Int) -> Unit,
    private val changed: (C?, Int) -> Unit = { _, _ -> },
    private val freshnessMillis: Long = 15_000,
    private val intervalMillis: Long = 2_000,
    internal val cooldownMillis: Long = 10_000,
    /** Ключ кандидатов, которые нельзя держать живыми одновременно. */
    private val concurrentKey: (C) -> String = key,
    /** Сообщает текущий primary и список готовых резервов. */
    private val stateChanged: (C?, List<C>) -> Unit = { _, _ -> },
    internal val separationKey: ((C) -> String?)? = null,
    internal val preference: (C, List<C>) -> Int = { _, _ -> 0 },
    /** Подтверждающая проверка primary, у которого начался checking. */
    internal val confirm: suspend (C, E) -> Boolean = probe,
    private val primaryGraceMillis: Long = 30_000,
    private val confirmationTimeoutMillis: Long = 8_000,
    /**
     * Получает primary, готовые резервы и признак того, что соединение
     * сейчас проверяется или восстанавливается.
     */
    private val healthChanged: (C?, List<C>, Boolean) -> Unit = { _, _, _ -> },
) {
    // At most two reserves are kept. For example, a reserveCount of 5 becomes 2 and -1 becomes 0,
    // so entries has requested + 1 slots. The slot index is what prepare() and dispose() receive.
    private val requested = reserveCount.coerceIn(0, 2)
    internal val lock = Any()
    /**
     * Упорядочивает вызовы наблюдателей. Сами наблюдатели вызываются вне
     * [lock].
     */
    private val publication = Any()
    // Indexed by slot. An entry stays in its slot after being rejected (readyAt = MIN_VALUE) until
    // replenish() claims that slot for a new candidate.
    internal val entries = arrayOfNulls<Entry<C, E>>(requested + 1)
    // Candidate key mapped to the clock time until which replenish() will not choose it. An entry
    // whose time has passed simply stays in the map.
    internal val cooling = mutableMapOf<String, Long>()
    // Pool of selectable candidates in offer order. It is deduplicated by key and capped at 128
    // entries by offerCandidates().
    internal val choices = candidates.toMutableList()
    // Number of times each candidate key has claimed a slot. replenish() picks among the
    // least-tried candidates first.
    internal val attempts = mutableMapOf<String, Int>()
    // Incremented per separation group whenever a candidate with a non-null separationKey claims a
    // slot.
    internal val groupAttempts = mutableMapOf<String, Int>()
    // Network epoch captured by start(). Any later mismatch with epoch() makes every entry unready
    // and triggers invalidate().
    internal var originalEpoch: String? = null
    internal var selected: Entry<C, E>? = null
    // SupervisorJob parented to the caller's job. Cancelling it ends every worker launched in
    // workers.
    private var owner: Job? = null
    private var workers: CoroutineScope? = null
    // Volatile because the loops read it outside lock, and stop()/cancel() set it before taking
    // the lock.
    @Volatile internal var closed = false
    // Raised by replenish() when reserves are short and no untried compatible candidate remains.
    // Cleared by offerCandidates().
    @Volatile var needsCandidates = false
        private set
    // Last readiness notified, stored as keys rather than objects, so publish(true) skips a
    // notification when only non-key data changed.
    private var publishedReadiness: Triple<String?, List<String>, Boolean>? = null

    // Текущая попытка заменить primary одним из готовых резервов.
    internal var warmRecovery: WarmRecovery<C, E>? = null
    // Token source. The first recovery gets token 1, and each later one gets the next value.
    private var warmRecoverySequence = 0L

    // Null when the pool is closed, the network changed, or the selected entry was never proved or
    // has been rejected. A stale or checking primary is still reported.
    val current: C? get() = synchronized(lock) { validSelected()?.candidate }
    val readyReserves: Int get() = synchronized(lock) { readyEntries().count { it !== selected } }
    val endpoint: E? get() = synchronized(lock) { validSelected()?.endpoint }
    // validSelected() has already required a non-null endpoint, so requireNotNull here only
    // unwraps the value.
    val selection: Pair<C, E>? get() = synchronized(lock) {
        val entry = validSelected() ?: return@synchronized null
        val prepared = requireNotNull(entry.endpoint)
        entry.candidate to prepared
    }

    // True while warm recovery runs, a confirmation is pending, or the primary's last proof is
    // older than freshnessMillis.
    val checkingConnection: Boolean
        get() = synchronized(lock) {
            val entry = validSelected() ?: return@synchronized false
            warmRecovery != null || entry.checkingSince != MIN_VALUE || !entry.fresh()
        }

    // Example with freshnessMillis 15000 and readyAt 1000: at clock 16000 the gap is exactly
    // 15000, so the entry is fresh; at 16001 it is stale. A clock earlier than readyAt also counts
    // as not fresh.
    private fun Entry<C, E>.fresh(): Boolean =
        readyAt != MIN_VALUE && clock() >= readyAt && clock() - readyAt <= freshnessMillis

    // Returns ready entries in slot order. Callers that pick firstOrNull() therefore prefer the
    // lowest slot.
    private fun readyEntries(): List<Entry<C, E>> = entries.filterNotNull().filter { entry ->
        !closed && epoch() == originalEpoch && entry.endpoint != null &&
            entry.fresh() && entry.checkingSince == MIN_VALUE
    }

    // Looser than readyEntries(). It does not require freshness or the absence of checking, so a
    // primary under confirmation stays selected.
    private fun validSelected(): Entry<C, E>? {
        val entry = selected ?: return null
        return entry.takeIf {
            !closed && epoch() == originalEpoch && it.endpoint != null && it.readyAt != MIN_VALUE
        }
    }

    // The snapshot is taken under lock, but the observers run outside it. The publication monitor
    // makes concurrent publishers notify one at a time, each with its own snapshot. With
    // onlyIfReadinessChanged false, the three observers are always called. The monitor loop passes
    // true so that its 250 ms tick notifies only when a readiness change has occurred.
    internal fun publish(onlyIfReadinessChanged: Boolean = false) {
        synchronized(publication) {
            val snapshot = synchronized(lock) {
                val active = validSelected()
                val primary = active?.candidate
                val reserves = readyEntries()
                    .filterNot { it === selected }
                    .map { it.candidate }
                val checking = active != null &&
                    (warmRecovery != null || active.checkingSince != MIN_VALUE || !active.fresh())
                Triple(primary, reserves, checking)
            }
            val readiness = Triple(
                snapshot.first?.let(key),
                snapshot.second.map(key),
                snapshot.third,
            )
            if (!onlyIfReadinessChanged || readiness != publishedReadiness) {
                publishedReadiness = readiness
                changed(snapshot.first, snapshot.second.size)
                stateChanged(snapshot.first, snapshot.second)
                healthChanged(snapshot.first, snapshot.second, snapshot.third)
            }
        }
    }

    // Requires an unstarted, open pool and a non-null epoch; otherwise it throws. Workers inherit
    // the caller's context with their own supervisor job, so one failing worker does not cancel
    // its siblings.
    suspend fun start(primary: C, scope: CoroutineScope) {
        check(!closed && owner == null)
        originalEpoch = requireNotNull(epoch()) { "Нет физической сети" }
        val job = SupervisorJob(parent = scope.coroutineContext[Job])
        owner = job
        workers = CoroutineScope(scope.coroutineContext + job)
        // Slot 0 holds the primary, and its attempt count starts at 1. This lets replenish() treat
        // it as already tried when deciding whether to ask for new candidates.
        val first = Entry<C, E>(slot = 0, candidate = primary)
        synchronized(lock) { entries[0] = first }
        attempts[key(primary)] = 1
        separationKey?.invoke(primary)?.let { groupAttempts[it] = 1 }
        try {
            // A false probe throws IllegalStateException, which the catch below turns into a full
            // stop.
            val prepared = prepare(0, primary)
            val verified = probe(primary, prepared)
            check(verified) { "Основной транспорт не подтвердил интернет" }
            // Сеть могла смениться, пока шли prepare() и probe().
            check(!closed && epoch() == originalEpoch) { "Физическая сеть изменилась" }
            // The endpoint, readyAt and selected are set together, so no reader sees a selected
            // entry without an endpoint.
            synchronized(lock) {
                first.endpoint = prepared
                first.readyAt = clock()
                selected = first
            }
            // The primary's watcher starts before the replenish and monitor loops.
            watch(first)
            publish()
            workers!!.launch { replenish() }
            workers!!.launch { monitor() }
        } catch (error: Exception) {
            stop()
            throw error
        }
    }

    // Looks the entry up by key. Bumping revision makes any in-flight watch or promotion result
    // for this entry be discarded. The entry remains in its slot for replenish() to replace. If it
    // was selected, the first ready entry takes over, or selected becomes null when none is ready.
    fun reject(candidate: C, endpoint: E? = null) {
        synchronized(lock) {
            val entry = entries.filterNotNull().firstOrNull { key(it.candidate) == key(candidate) } ?: return
            // Отказ по другому endpoint того же кандидата не трогает текущий entry.
            if (endpoint != null && entry.endpoint !== endpoint) return
            entry.revision++
            clearChecking(entry)
            entry.readyAt = MIN_VALUE
            cooling[key(entry.candidate)] = clock() + cooldownMillis
            if (selected === entry) selected = readyEntries().firstOrNull()
        }
        publish()
    }

    /** Отклоняет кандидата, которому принадлежит указанный endpoint. */
    fun rejectEndpoint(endpoint: E) {
        // Matches by endpoint identity, not equality.
        val entry = synchronized(lock) { entries.filterNotNull().firstOrNull { it.endpoint === endpoint } } ?: return
        reject(entry.candidate, endpoint)
    }

    // Offers already in choices, or repeated within values, are dropped by key. New ones go to the
    // end. No-op while closed, without publishing.
    fun offerCandidates(values: List<C>) {
        synchronized(lock) {
            if (closed) return
            val seen = choices.mapTo(mutableSetOf(), key)
            values.forEach { candidate -> if (seen.add(key(candidate))) choices += candidate }
            // При переполнении удаляются самые старые кандидаты, не занимающие слот.
            val protectedKeys = entries.filterNotNull().mapTo(mutableSetOf()) { key(it.candidate) }
            // Example: with 130 choices, the two oldest keys not occupying a slot are removed
            // along with their cooldown and attempt counts, so a later re-offer of those keys
            // counts as untried. If every remaining choice occupies a slot, the loop stops above
            // the cap.
            while (choices.size > 128) {
                val index = choices.indexOfFirst { key(it) !in protectedKeys }
                if (index < 0) break
                val removed = key(choices.removeAt(index))
                cooling.remove(removed); attempts.remove(removed)
            }
            needsCandidates = false
        }
        publish()
    }

    /**
     * Начинает тёплое восстановление: выбранный primary с ключом [expectedKey]
     * можно заменить одним из готовых резервов. Возвращает токен попытки или
     * `null`, если попытка уже идёт, владелец не подтверждён или резервов нет.
     */
    fun beginWarmRecovery(
        expectedKey: String,
        currentOwner: () -> Boolean = { true },
        currentOperation: () -> Boolean = { true },
    ): Long? {
        // Both callbacks run under lock, and a throwing callback counts as false. Up to two ready
        // reserves, in slot order, become the candidates for this attempt.
        val token = synchronized(lock) {
            if (warmRecovery != null) return@synchronized null
            if (!runCatching(currentOwner).getOrDefault(false)) return@synchronized null
            if (!runCatching(currentOperation).getOrDefault(false)) return@synchronized null
            val active = validSelected() ?: return@synchronized null
            if (key(active.candidate) != expectedKey) return@synchronized null
            val candidates = readyEntries().filterNot { it === active }.take(2)
            if (candidates.isEmpty()) return@synchronized null
            // Throws rather than let the token wrap around.
            check(warmRecoverySequence < Long.MAX_VALUE)
            val currentToken = warmRecoverySequence + 1L
            warmRecoverySequence = currentToken
            // Warm recovery takes over from the checking path, so the primary's pending
            // confirmation is cancelled.
            clearChecking(active)
            // The original's endpoint and revision are recorded so finishWarmRecovery() can tell
            // whether it is still the same entry before restoring it.
            val activeEndpoint = requireNotNull(active.endpoint)
            val activeRevision = active.revision
            this.warmRecovery = WarmRecovery(
                token = currentToken,
                original = active,
                originalEndpoint = activeEndpoint,
                originalRevision = activeRevision,
                network = originalEpoch,
                candidates = candidates,
                currentOwner = currentOwner,
                currentOperation = currentOperation,
            )
            currentToken
        }
        // Наблюдатели должны увидеть начатое восстановление.
        token?.also { publish() }
        return token
    }

    // True while this recovery is still current and its active entry is still selected, in its
    // slot, unchanged and not rejected. It does not consult the owner callbacks.
    private fun ownsWarmRecoverySelection(recovery: WarmRecovery<C, E>): Boolean =
        !closed &&
            warmRecovery === recovery &&
            epoch() == recovery.network &&
            originalEpoch == recovery.network &&
            selected === recovery.active &&
            entries[recovery.active.slot] === recovery.active &&
            recovery.active.endpoint === recovery.activeEndpoint &&
            recovery.active.revision == recovery.activeRevision &&
            recovery.active.readyAt != MIN_VALUE

    // Adds the owner and operation callbacks, either of which ends ownership by returning false or
    // throwing.
    private fun ownsWarmRecovery(recovery: WarmRecovery<C, E>): Boolean =
        ownsWarmRecoverySelection(recovery) &&
            runCatching(recovery.currentOwner).getOrDefault(false) &&
            runCatching(recovery.currentOperation).getOrDefault(false)

    /**
     * Проверяет следующий ещё не проверенный резерв попытки [token] и при
     * успехе делает его выбранным. Возвращает кандидата или `null`, если
     * попытка больше не принадлежит владельцу или резервы закончились.
     */
    suspend fun promoteWarmReserve(token: Long): C? {
        // Each pass takes the first untried candidate that is still in its slot, has an endpoint,
        // is not rejected and is not checking. Its key is added to tried before probing, so a
        // failed or discarded candidate is never probed again in this attempt.
        while (true) {
            currentCoroutineContext().ensureActive()
            val probeInput = synchronized(lock) {
                val recovery = warmRecovery
                if (recovery == null || recovery.token != token || !ownsWarmRecovery(recovery)) {
                    return null
                }
                val candidate = recovery.candidates.firstOrNull { entry ->
                    val key = key(entry.candidate)
                    key !in recovery.tried && entries[entry.slot] === entry &&
                        entry.endpoint != null &&
                        entry.readyAt != MIN_VALUE && entry.checkingSince == MIN_VALUE
                } ?: return null
                recovery.tried += key(candidate.candidate)
                Triple(candidate, requireNotNull(candidate.endpoint), candidate.revision)
            }
            val (entry, prepared, revision) = probeInput

            // Резерв проверяется вне lock; результат применяется, только если
            // слот, endpoint и ревизия не изменились.
            val warmProof = try {
                // A timeout or any non-cancellation exception counts as a failed probe.
                // Cancellation propagates.
                withTimeoutOrNull(confirmationTimeoutMillis) { probe(entry.candidate, prepared) } ?: false
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                false
            }
            currentCoroutineContext().ensureActive()

            // null means the recovery was lost and the loop returns null. false means try the next
            // candidate. true means the entry is now selected.
            val sealed = synchronized(lock) {
                val recovery = warmRecovery
                if (recovery == null || recovery.token != token || !ownsWarmRecovery(recovery)) {
                    return@synchronized null
                }
                when {
                    // The entry changed while the probe ran, so the result is discarded with no
                    // cooldown.
                    entries[entry.slot] !== entry || entry.endpoint !== prepared ||
                        entry.revision != revision || entry.readyAt == MIN_VALUE ->
                        false
                    // A failed probe rejects the reserve the same way reject() does, but without
                    // moving the selection.
                    !warmProof -> {
                        entry.revision++
                        entry.readyAt = MIN_VALUE
                        cooling[key(entry.candidate)] = clock() + cooldownMillis
                        false
                    }
                    else -> {
                        entry.readyAt = clock()
                        entry.proofRevision++
                        entry.failures = 0
                        // Replacing an earlier promoted reserve queues it to be rejected if the
                        // recovery is later committed.
                        if (recovery.active !== recovery.original) {
                            // Ранее продвинутый резерв заменяется новым.
                            recovery.failedTunnelTrials += recovery.active
                        }
                        clearChecking(recovery.active)
                        clearChecking(entry)
                        selected = entry
                        // active, its endpoint and its revision now follow the promoted entry,
                        // which is what later ownership checks compare against.
                        recovery.active = entry
                        recovery.activeEndpoint = prepared
                        recovery.activeRevision = entry.revision
                        true
                    }
                }
            }
            // Publishes on every pass, including when nothing changed.
            publish()
            if (sealed == null) return null
            if (sealed) return entry.candidate
        }
    }

    // A matching token always clears warmRecovery, even when ownership is lost. Returns true only
    // when a promotion is committed.
    fun finishWarmRecovery(token: Long, commit: Boolean): Boolean {
        val promoted = synchronized(lock) {
            val recovery = warmRecovery
            if (recovery == null || recovery.token != token) return@synchronized false
            // valid ignores currentOperation. So a stale operation with a current owner still gets
            // the original restored, but cannot commit.
            val valid = ownsWarmRecoverySelection(recovery) &&
                runCatching(recovery.currentOwner).getOrDefault(false)
            // Замена фиксируется, только если владелец и операция всё ещё
            // текущие и продвинутый резерв свеж.
            val promoted = commit && ownsWarmRecovery(recovery) && selected !== recovery.original &&
                recovery.active.fresh()
            warmRecovery = null
            if (!valid) return@synchronized false
            when {
                // Commit rejects the original primary and every promoted-then-replaced reserve
                // that is still in its slot and ready, putting each into cooldown.
                promoted -> {
                    (listOf(recovery.original) + recovery.failedTunnelTrials).forEach { failed ->
                        if (entries[failed.slot] === failed && failed.readyAt != MIN_VALUE) {
                            failed.revision++
                            clearChecking(failed)
                            failed.readyAt = MIN_VALUE
                            cooling[key(failed.candidate)] = clock() + cooldownMillis
                        }
                    }
                    true
                }
                else -> {
                    // Без фиксации выбранным снова становится исходный primary.
                    if (
                        entries[recovery.original.slot] === recovery.original &&
                        recovery.original.endpoint === recovery.originalEndpoint &&
                        recovery.original.revision == recovery.originalRevision &&
                        recovery.original.readyAt != MIN_VALUE
                    ) {
                        clearChecking(recovery.original)
                        selected = recovery.original
                    }
                    false
                }
            }
        }
        publish()
        return promoted
    }

    // Every intervalMillis this loop probes the entry outside lock and applies the result only if
    // the slot, revision and proofRevision are unchanged. If another proof landed in between, this
    // one is dropped. The loop ends once the entry leaves its slot or is rejected.
    internal fun watch(entry: Entry<C, E>) {
        entry.monitor = workers!!.launch {
            while (isActive && !closed) {
                delay(intervalMillis)
                val captured = synchronized(lock) {
                    val endpoint = entry.endpoint ?: return@synchronized null
                    if (entries[entry.slot] !== entry || entry.readyAt == MIN_VALUE) return@synchronized null
                    Triple(endpoint, entry.revision, entry.proofRevision)
                } ?: return@launch
                // No timeout here. A probe exception counts as a failure.
                val alive = try { probe(entry.candidate, captured.first) } catch (error: CancellationException) { throw error } catch (_: Exception) { false }
                synchronized(lock) {
                    if (closed || entries[entry.slot] !== entry || entry.revision != captured.second ||
                        entry.proofRevision != captured.third || epoch() != originalEpoch
                    ) return@synchronized
                    if (alive) {
                        // A successful probe also ends any checking, so a primary that recovers
                        // during its grace period leaves checking early.
                        entry.readyAt = clock(); entry.proofRevision++; entry.failures = 0
                        clearChecking(entry)
                        if (selected == null && warmRecovery == null) selected = entry
                    } else {
                        // A failing primary is not rejected here. It enters checking, and the
                        // confirmation decides its fate.
                        if (selected === entry) {
                            entry.failures++
                            if (warmRecovery == null) beginChecking(entry)
                        } else {
                            // A reserve is rejected after its second consecutive failure. Example:
                            // first failure sets failures to 1 and the reserve stays ready until
                            // it goes stale; a second failure before any success cools it down.
                            entry.failures++
                            if (entry.failures >= 2) {
                                entry.readyAt = MIN_VALUE
                                cooling[key(entry.candidate)] = clock() + cooldownMillis
                                if (selected === entry) selected = readyEntries().firstOrNull()
                            }
                        }
                    }
                }
                publish()
            }
        }
    }

    // Polls every 250 ms. A network change invalidates everything and ends this loop.
    private suspend fun monitor() {
        while (currentCoroutineContext().isActive && !closed) {
            if (epoch() != originalEpoch) { invalidate(); return }
            synchronized(lock) {
                val entry = selected ?: return@synchronized
                if (warmRecovery == null && validSelected() != null && !entry.fresh()) beginChecking(entry)
            }
            // Наблюдатели вызываются вне lock и только при изменении готовности.
            publish(onlyIfReadinessChanged = true)
            delay(250)
        }
    }

    // Acts only on the selected entry when it is not already checking. The generation, revision
    // and endpoint captured here identify this confirmation. Example with the defaults: a 30000 ms
    // grace plus an 8000 ms timeout means the confirmation result arrives at most about 38 s after
    // checking begins.
    private fun beginChecking(entry: Entry<C, E>) {
        if (entry !== selected || entry.checkingSince != MIN_VALUE || closed) return
        entry.checkingSince = clock(); entry.checkingGeneration++
        val generation = entry.checkingGeneration
        val revision = entry.revision
        val endpoint = requireNotNull(entry.endpoint)
        entry.confirmation = workers!!.launch {
            // Primary получает время восстановиться до подтверждающей проверки.
            delay(primaryGraceMillis)
            synchronized(lock) {
                if (!ownsChecking(entry, endpoint, revision, generation)) return@launch
            }
            val recovered = try { withTimeoutOrNull(confirmationTimeoutMillis) { confirm(entry.candidate, endpoint) }
                ?: false } catch (error: CancellationException) { throw error } catch (_: Exception) { false }
            synchronized(lock) {
                if (ownsChecking(entry, endpoint, revision, generation)) {
                    entry.confirmation = null
                    clearChecking(entry)
                    if (recovered) {
                        entry.readyAt = clock(); entry.proofRevision++; entry.failures = 0
                    } else {
                        // Failed confirmation rejects the primary with cooldown and selects the
                        // first ready reserve, or null when none is ready.
                        entry.revision++; entry.readyAt = MIN_VALUE
                        cooling[key(entry.candidate)] = clock() + cooldownMillis
                        selected = readyEntries().firstOrNull()
                    }
                }
            }
            publish()
        }
    }

    // False once anything replaced, rejected or un-checked the entry after the confirmation was
    // launched.
    private fun ownsChecking(entry: Entry<C, E>, endpoint: E, revision: Long, generation: Long): Boolean =
        !closed && epoch() == originalEpoch && selected === entry && entries[entry.slot] === entry &&
            entry.endpoint === endpoint && entry.revision == revision &&
            entry.checkingGeneration == generation && entry.checkingSince != MIN_VALUE

    // Bumping the generation makes ownsChecking() fail even if the cancelled job is already past
    // its suspension point.
    private fun clearChecking(entry: Entry<C, E>) {
        entry.checkingSince = MIN_VALUE; entry.checkingGeneration++
        entry.confirmation?.cancel(); entry.confirmation = null
    }

    // Each round launches one coroutine per slot and waits for all of them before the next round.
    // A slot is claimed only if it is empty, or holds a rejected entry that is not selected. The
    // ready count includes only proved reserves, so within one round several slots can be claimed
    // while earlier claims are still preparing.
    private suspend fun replenish() {
        while (currentCoroutineContext().isActive && !closed) {
            if (epoch() != originalEpoch) { invalidate(); return }
            if (synchronized(lock) { warmRecovery != null }) {
                // Пока идёт тёплое восстановление, резервы не перестраиваются.
                delay(250)
                continue
            }
            coroutineScope {
                entries.indices.map { slot ->
                    launch {
                        val claim = synchronized(lock) {
                            if (closed || epoch() != originalEpoch) return@synchronized null
                            if (readyEntries().count { it !== selected } >= requested) return@synchronized null
                            // Слот с выбранным или ещё не отклонённым entry не трогаем.
                            val stale = entries[slot]
                            if (stale != null && (stale === selected || stale.readyAt != MIN_VALUE)) {
                                return@synchronized null
                            }
                            val occupied = entries.filterNotNull().filter { it !== stale }.map { it.candidate }
                            val now = clock()
                            // A candidate is eligible when its cooldown has expired and it is
                            // compatible with the candidates in the other slots.
                            val eligible = choices.filter { choice ->
                                (cooling[key(choice)]?.let { until -> now >= until } ?: true) &&
                                    canRunAlongside(choice, occupied)
                            }
                            // Сначала кандидаты с наименьшим числом попыток, затем по предпочтению.
                            val fewest = eligible.minOfOrNull { attempts[key(it)] ?: 0 }
                                ?: return@synchronized null
                            // Example: attempts A=1, B=0, C=0 and preference B=2, C=5 gives C.
                            // When preferences are equal, the earliest in choices wins.
                            val candidate = eligible
                                .filter { (attempts[key(it)] ?: 0) == fewest }
                                .maxByOrNull { preference(it, occupied) }
                                ?: return@synchronized null
                            if (stale != null) clearChecking(stale)
                            val entry = Entry<C, E>(slot = slot, candidate = candidate)
                            // The entry is installed before prepare(), so claims in other slots of
                            // the same round already see it as occupied.
                            entries[slot] = entry
                            attempts[key(candidate)] = (attempts[key(candidate)] ?: 0) + 1
                            separationKey?.invoke(candidate)?.let { group ->
                                groupAttempts[group] = (groupAttempts[group] ?: 0) + 1
                            }
                            stale to entry
                        } ?: return@launch
                        val (stale, entry) = claim
                        // The replaced entry's watcher is cancelled and its slot disposed before
                        // the new candidate is prepared in that slot.
                        stale?.monitor?.cancel()
                        val ready = try {
                            if (stale != null) dispose(slot)
                            val prepared = prepare(slot, entry.candidate)
                            // The endpoint is stored before probing, so reject() and
                            // rejectEndpoint() can match it while the probe runs.
                            synchronized(lock) { entry.endpoint = prepared }
                            probe(entry.candidate, prepared)
                        } catch (error: CancellationException) {
                            throw error
                        } catch (_: Exception) {
                            false
                        }
                        val installed = synchronized(lock) {
                            // The slot was reclaimed meanwhile, so the result is dropped without
                            // cooldown.
                            if (entries[slot] !== entry) return@synchronized false
                            if (ready && !closed && epoch() == originalEpoch) {
                                entry.readyAt = clock()
                                if (selected == null && warmRecovery == null) selected = entry
                                true
                            } else {
                                // A failed prepare or probe leaves the entry unready in its slot
                                // and cools the candidate, so a later round replaces it.
                                cooling[key(entry.candidate)] = clock() + cooldownMillis
                                false
                            }
                        }
                        if (installed) watch(entry)
                        publish()
                    }
                }.joinAll()
            }
            // Резервов не хватает, а неиспробованных подходящих кандидатов нет:
            // просим новые кандидаты.
            val raised = synchronized(lock) {
                val occupied = entries.filterNotNull().map { it.candidate }
                // With a separation key, no request is made while any occupant lacks a group.
                val pairedKeysSatisfied = separationKey == null ||
                    occupied.all { separationKey.invoke(it) != null }
                val awaitingOffers = requested > readyEntries().count { it !== selected } &&
                    pairedKeysSatisfied &&
                    !choices.any {
                        canRunAlongside(it, occupied) &&
                            attempts.getOrDefault(key(it), 0) == 0
                    }
                // The flag is raised once, under the lock that offerCandidates() clears it in.
                (awaitingOffers && !needsCandidates).also { if (it) needsCandidates = true }
            }
            if (raised) publish()
            delay(250)
        }
    }

    // Concurrent keys must differ from every occupant's. When separation applies, the candidate
    // needs a group that every occupant has and none shares. Example: with occupant groups "a" and
    // "b", a candidate in "c" passes, while one in "a" or with no group fails. With no occupants,
    // only the candidate's own group is required.
    internal fun canRunAlongside(candidate: C, occupied: List<C>): Boolean {
        if (occupied.any { concurrentKey(it) == concurrentKey(candidate) }) return false
        val separation = separationKey ?: return true
        val candidateSite = separation(candidate) ?: return false
        return occupied.all { separation(it)?.let { value -> value != candidateSite } ?: false }
    }

    // Rejects every entry without cooldown. Both loops return after calling it, and each watcher
    // exits on its next tick, so the pool stays idle until stopped.
    private fun invalidate() { synchronized(lock) {
        selected = null
        warmRecovery = null
        entries.filterNotNull().forEach {
            it.revision++
            clearChecking(it)
            it.readyAt = MIN_VALUE
        }
    }; publish() }

    // closed is set first so loops, watchers and getters stop treating anything as ready. Every
    // slot index is disposed, including empty ones, before entries is cleared.
    suspend fun stop() {
        closed = true
        synchronized(lock) {
            selected = null
            warmRecovery = null
        }
        val running = owner
        owner = null
        var cleanupFailure: Exception? = null
        // Every slot is disposed even if the caller is cancelled: the workers are joined inside
        // the same block. The first failure is rethrown and later ones are suppressed into it.
        withContext(NonCancellable) {
            running?.cancelAndJoin()
            entries.indices.forEach {
                try { dispose(it) } catch (error: Exception) {
                    cleanupFailure?.addSuppressed(error) ?: run { cleanupFailure = error }
                }
            }
        }
        synchronized(lock) { entries.fill(null) }
        publish()
        cleanupFailure?.also {
            throw IllegalStateException("Не все транспорты подтвердили остановку", it)
        }
    }

    /**
     * Закрывает пул и отменяет его задания, не дожидаясь их завершения и не
     * освобождая подготовленные endpoint'ы.
     */
    fun cancel() {
        // closed is set before cancelling so readers see the pool as closed immediately.
        closed = true
        synchronized(lock) {
            selected = null
            warmRecovery = null
        }
        owner?.cancel()
        publish()
    }

    // readyAt MIN_VALUE means not proved or rejected. revision is bumped on each rejection,
    // proofRevision on each successful proof, and checkingGeneration whenever checking starts or
    // ends. Entries are compared by identity (===) throughout.
    internal data class Entry<C, E>(
        val slot: Int, val candidate: C, var endpoint: E? = null, var readyAt: Long = MIN_VALUE,
        var failures: Int = 0, var revision: Long = 0, var monitor: Job? = null,
        var checkingSince: Long = MIN_VALUE, var checkingGeneration: Long = 0,
        var confirmation: Job? = null, var proofRevision: Long = 0,
    )

    /**
     * Состояние попытки тёплого восстановления: исходный primary, резервы для
     * проверки и текущий продвинутый entry.
     */
    internal class WarmRecovery<C, E>(
        val token: Long,
        val original: Entry<C, E>,
        val originalEndpoint: E,
        val originalRevision: Long,
        val network: String?,
        val candidates: List<Entry<C, E>>,
        val currentOwner: () -> Boolean,
        val currentOperation: () -> Boolean,
    ) {
        /**
         * These start at the original and are moved by promoteWarmReserve() to each promoted
         * reserve.
         */
        var active: Entry<C, E> = original
        var activeEndpoint: E = originalEndpoint
        var activeRevision: Long = originalRevision

        /** Ключи уже проверенных в этой попытке кандидатов. */
        val tried = mutableSetOf<String>()

        /** Резервы, которые были продвинуты в этой попытке и затем заменены. */
        val failedTunnelTrials = mutableListOf<Entry<C, E>>()
    }

    companion object {
        /**
         * Sentinel meaning "unset" for readyAt and checkingSince.
         */
        private const val MIN_VALUE = Long.MIN_VALUE
    }
}
