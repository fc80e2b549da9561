/*
 * Runs a refresh for each bound owner in a coroutine launched on the given scope: it waits a
 * random startup delay, then loops while the owner stays current, polling readiness until
 * verified, calling refresh, and retrying after failures. A generation counter, bumped by every
 * new bind and by close, lets a superseded worker or watcher see that it no longer owns the work.
 * While refresh runs, a sibling watcher polls ownership and cancels the worker once ownership is
 * lost. A success is remembered, so binding the same owner again does nothing.
 */
package com.pelvorix.vpn.core

import java.util.concurrent.CancellationException

import kotlin.random.Random

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

/**
 * Runs the catalogue refresh once per owner, after a randomized initial delay.
 * A refresh only starts while the owner is current and verified; failed
 * refreshes are retried every [retryMillis] while the same owner stays current.
 */
internal class ConnectedCatalogueRefresh(
    private val scope: CoroutineScope,
    private val initialDelayMillis: () -> Long = { Random.nextLong(5_000, 60_001) },
    private val retryMillis: Long = 60_000,
    private val readinessPollMillis: Long = 4_000,
    private val ownerPollMillis: Long = 250,
) {
    // Incremented on each rebind and on close; workers compare it with the value they captured at
    // launch.
    private var generation = 0L
    private var closed = false
    private var currentOwner: Any? = null
    private var succeeded = false
    private var worker: Job? = null

    init {
        // Non-positive periods are rejected so each polling loop actually waits between checks.
        require(retryMillis > 0 && readinessPollMillis > 0 && ownerPollMillis > 0)
    }

    fun bind(
        owner: Any,
        current: () -> Boolean,
        verified: () -> Boolean,
        refresh: suspend () -> Boolean,
    ) {
        if (closed) return
        // The same owner, compared by reference, is skipped while its worker is active or once it
        // has succeeded. Otherwise a fresh worker replaces the old one.
        if (currentOwner === owner && (worker?.isActive == true || succeeded)) return

        val version = ++generation
        worker?.cancel()
        currentOwner = owner
        succeeded = false
        worker = scope.launch {
            val startupDelay = initialDelayMillis()
            require(startupDelay >= 0)
            delay(startupDelay)
            while (isActive && owns(version, owner, current)) {
                // A readiness check that throws counts as not verified.
                if (runCatching { verified() }.getOrDefault(false)) {
                    val requestOwner = coroutineContext.job
                    // Cancels the running refresh as soon as this owner stops being current.
                    val ownershipWatcher = scope.launch {
                        while (requestOwner.isActive) {
                            if (!owns(version, owner, current)) {
                                requestOwner.cancel()
                                break
                            }
                            delay(ownerPollMillis)
                        }
                    }
                    val completed = try {
                        refresh()
                    } catch (cancellation: CancellationException) {
                        ownershipWatcher.cancel()
                        throw cancellation
                    } catch (failure: Exception) {
                        false
                    } catch (error: Throwable) {
                        ownershipWatcher.cancel()
                        throw error
                    }
                    ownershipWatcher.cancel()
                    // Throws if the watcher cancelled this worker during refresh, so a late result
                    // is not recorded.
                    coroutineContext.ensureActive()
                    if (!owns(version, owner, current)) break
                    if (completed) {
                        succeeded = true
                        break
                    }
                    // Keep retrying while still owned.
                    delay(retryMillis)
                } else {
                    delay(readinessPollMillis)
                }
            }
        }
    }

    private fun owns(
        expectedGeneration: Long,
        expectedOwner: Any,
        isCurrent: () -> Boolean,
    ): Boolean {
        if (closed || generation != expectedGeneration || currentOwner !== expectedOwner) return false
        // A throwing isCurrent counts as not owned.
        return runCatching { isCurrent() }.getOrDefault(false)
    }

    fun close() {
        closed = true
        // Makes any still-running old worker fail its ownership check.
        generation += 1
        currentOwner = null
        succeeded = false
        worker?.cancel()
        worker = null
    }
}
