/*
 * Coroutine routine that replaces one reserve slot in a HotReservePool by holding pool.lock only
 * for short reads and writes. It first checks that no warm recovery is running and that the slot
 * is stale, then stops and disposes the old entry. Next it picks and registers a replacement under
 * the lock. Slow prepare and probe calls run outside the lock, and the result is committed only
 * after a recheck. publish is reached only after a replacement was registered, not on the early
 * returns.
 */
package com.pelvorix.vpn.connection

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Refills a slot whose endpoint was prepared but never became ready: the old entry is disposed,
 * the least-tried eligible candidate is placed in the slot, prepared and probed, and the result
 * is committed only if the pool is still open, in the same epoch and the slot still holds it.
 */
internal suspend fun <C : Any, E : AutoCloseable> CoroutineScope.replenishSlot(
    pool: HotReservePool<C, E>,
    slot: Int
) {
    val current = synchronized(pool.lock) {
        if (pool.warmRecovery != null) return
        pool.entries[slot]
    }
    // Long.MIN_VALUE in readyAt means not yet ready, so this skips entries that are ready or have
    // no endpoint yet; only a prepared but unready entry is replaced.
    if (current != null && (current.readyAt != Long.MIN_VALUE || current.endpoint == null)) return
    if (current != null) {
        // The monitor job is fully stopped before its endpoint is disposed.
        current.monitor?.cancelAndJoin()
        try {
            pool.dispose(slot)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // A dispose failure clears the slot only if it still holds the same entry, and it puts
            // the candidate on cooldown.
            synchronized(pool.lock) {
                if (pool.entries[slot] === current) pool.entries[slot] = null
                pool.cooling[pool.key(current.candidate)] = pool.clock() + pool.cooldownMillis
            }
            return
        }
    }
    val entry = synchronized(pool.lock) {
        // The lock was released during dispose, so close, epoch and recovery are checked again
        // here.
        if (pool.closed || pool.epoch() != pool.originalEpoch || pool.warmRecovery != null) return

        // The entry being replaced does not count as a neighbour for compatibility or preference.
        val occupied = pool.entries
            .filterNotNull()
            .filter { it !== current }
            .map { it.candidate }

        fun candidateGroup(candidate: C) = pool.separationKey?.invoke(candidate)?.let {
            pool.groupAttempts[it] ?: 0
        } ?: 0

        // Ordering: fewest group attempts first, then highest preference, then fewest own
        // attempts; a group at 0 beats one at 1 whatever the preference.
        pool.choices
            .filter {
                pool.canRunAlongside(it, occupied) &&
                    (pool.cooling[pool.key(it)] ?: 0L) <= pool.clock()
            }
            .minWithOrNull(
                compareBy<C> { candidateGroup(it) }
                    .thenByDescending { pool.preference(it, occupied) }
                    .thenBy { pool.attempts[pool.key(it)] ?: 0 }
            )
            ?.let {
                // Attempts are counted when a candidate is chosen, so a later failure still
                // counts.
                pool.attempts[pool.key(it)] = (pool.attempts[pool.key(it)] ?: 0) + 1
                pool.separationKey?.invoke(it)?.let { key ->
                    pool.groupAttempts[key] = (pool.groupAttempts[key] ?: 0) + 1
                }
                val created = HotReservePool.Entry<C, E>(slot, it)
                pool.entries[slot] = created
                created
            }
            ?: run {
                pool.entries[slot] = null
                null
            }
    }
    val replacement = entry ?: return
    try {
        // Both calls run unlocked, so the commit below confirms the slot still holds this same
        // entry.
        val endpoint = pool.prepare(slot, replacement.candidate)
        val ready = pool.probe(replacement.candidate, endpoint)
        synchronized(pool.lock) {
            if (!pool.closed && pool.epoch() == pool.originalEpoch && pool.entries[slot] === replacement) {
                replacement.endpoint = endpoint
                if (ready) {
                    replacement.readyAt = pool.clock()
                    if (pool.selected == null) pool.selected = replacement
                } else {
                    pool.cooling[pool.key(replacement.candidate)] = pool.clock() + pool.cooldownMillis
                }
            }
        }
        if (replacement.readyAt != Long.MIN_VALUE) pool.watch(replacement)
    } catch (error: Exception) {
        // Only a timeout is treated as a failed candidate; any other cancellation propagates.
        if (error is CancellationException) {
            if (error !is TimeoutCancellationException) throw error
            // After a timeout, ensureActive still rethrows if this coroutine itself was cancelled.
            currentCoroutineContext().ensureActive()
        }
        synchronized(pool.lock) {
            if (pool.entries[slot] === replacement) {
                pool.entries[slot] = null
                pool.cooling[pool.key(replacement.candidate)] = pool.clock() + pool.cooldownMillis
            }
        }
        // Any failure from this dispose is swallowed.
        runCatching { pool.dispose(slot) }
    }
    pool.publish()
}
