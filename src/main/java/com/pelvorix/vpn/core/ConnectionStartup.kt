/*
 * Runs one startup step under a time budget while checking, through a caller-supplied predicate,
 * that the caller still owns the connection, and reports completed, timed out or owner changed. A
 * sibling coroutine polls that predicate every ownerPollMillis and cancels the work with
 * StartupOwnerChanged once it fails. Ownership is also checked before the work starts and again
 * after it ends.
 */
package com.pelvorix.vpn.core

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

suspend fun <T> connectionStartupStage(
    budgetMillis: Long,
    current: () -> Boolean,
    ownerPollMillis: Long = 250,
    work: suspend () -> T
): StartupStageResult<T> = coroutineScope {
    require(budgetMillis > 0)
    require(ownerPollMillis > 0)
    if (!isOwner(current)) return@coroutineScope StartupStageResult.OwnerChanged
    val operation = async {
        withTimeoutOrNull(budgetMillis) {
            StartupStageResult.Completed(work())
        } ?: StartupStageResult.TimedOut
    }
    val owner = launch {
        while (operation.isActive) {
            if (!isOwner(current)) {
                operation.cancel(StartupOwnerChanged())
                return@launch
            }
            delay(ownerPollMillis)
        }
    }
    try {
        val result = try {
            operation.await()
        } catch (_: StartupOwnerChanged) {
            StartupStageResult.OwnerChanged
        } catch (_: TimeoutCancellationException) {
            // Rethrows when the caller's own scope was cancelled, so an outer cancellation is not
            // reported as a timeout.
            currentCoroutineContext().ensureActive()
            StartupStageResult.TimedOut
        }
        currentCoroutineContext().ensureActive()
        if (!isOwner(current)) StartupStageResult.OwnerChanged else result
    } finally {
        owner.cancel()
    }
}

// A failing owner check counts as lost ownership.
private fun isOwner(isOwner: () -> Boolean): Boolean =
    try {
        isOwner()
    } catch (error: Throwable) {
        false
    }
