/*
 * Classifies startup errors into StartupFailure kinds that travel as category wire strings. It
 * also validates proxy control replies against the current command identity and provides a wait
 * for startup retry. startupFailureAt chooses a kind from the checkpoint and the exception type.
 * ownsProxyCommand and proxyControlReply require the generation and command id to match, with an
 * extra startup-id check for the startup action. fromWire turns a reply's wire string back into a
 * kind.
 */
package com.pelvorix.vpn.core

import com.pelvorix.vpn.diagnostics.DiagnosticsFailureCategory
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

/**
 * SERVICE, PERMISSION, NETWORK and NATIVE are local; PROFILE and TRANSPORT are not.
 */
internal enum class StartupFailure(val category: DiagnosticsFailureCategory, val local: Boolean) {
    SERVICE(DiagnosticsFailureCategory.SERVICE, true),
    PERMISSION(DiagnosticsFailureCategory.PERMISSION, true),
    NETWORK(DiagnosticsFailureCategory.NETWORK_UNAVAILABLE, true),
    NATIVE(DiagnosticsFailureCategory.STARTUP, true),
    PROFILE(DiagnosticsFailureCategory.CATALOGUE, false),
    TRANSPORT(DiagnosticsFailureCategory.TRANSPORT, false),
    ;

    val wire: String get() = category.wire

    companion object {
        /**
         * A null or unknown wire string becomes TRANSPORT; if two entries shared a wire, the first
         * declared would win.
         */
        fun fromWire(value: String?) = entries.firstOrNull { it.wire == value } ?: TRANSPORT
    }
}

internal fun startupFailureAt(checkpoint: StartupCheckpoint, error: Throwable): StartupFailure? =
    when {
        // Cancellation is not treated as a failure.
        error is CancellationException -> null
        // The PROFILE and TRANSPORT checkpoints win over the exception type: a SecurityException
        // at TRANSPORT gives TRANSPORT, but at NETWORK it gives PERMISSION.
        checkpoint == StartupCheckpoint.PROFILE -> StartupFailure.PROFILE
        checkpoint == StartupCheckpoint.TRANSPORT -> StartupFailure.TRANSPORT
        error is SecurityException -> StartupFailure.PERMISSION
        error is LinkageError -> StartupFailure.NATIVE
        else -> when (checkpoint) {
            StartupCheckpoint.PROFILE -> StartupFailure.PROFILE
            StartupCheckpoint.NETWORK -> StartupFailure.NETWORK
            StartupCheckpoint.NATIVE, StartupCheckpoint.CORE -> StartupFailure.NATIVE
            StartupCheckpoint.TRANSPORT -> StartupFailure.TRANSPORT
            StartupCheckpoint.TUN,
            StartupCheckpoint.LIFETIME,
            StartupCheckpoint.CLEANUP -> StartupFailure.SERVICE
        }
    }

/**
 * For the startup action, the id must also equal currentStartupId. Other actions only need a
 * matching generation and command id.
 */
internal fun ownsProxyCommand(
    expected: ProxyCommandIdentity,
    currentGeneration: Long,
    currentCommandId: Int,
    currentStartupId: Int,
    startupAction: Int,
): Boolean =
    expected.generation == currentGeneration &&
        expected.id == currentCommandId &&
        (expected.action != startupAction || expected.id == currentStartupId)

// Suspends until the epoch moves past its value at call time, or until the delay elapses.
suspend fun awaitLocalStartupRetry(
    delayMillis: Long,
    epoch: () -> Long,
    wake: suspend () -> Unit,
): Unit? {
    // Returns Unit once the epoch differs, or null on timeout; a non-positive delay returns null
    // at once.
    val before = epoch()
    return withTimeoutOrNull(delayMillis) {
        while (epoch() == before) wake()
    }
}

internal fun proxyControlReply(
    expected: ProxyCommandIdentity,
    id: Int,
    action: Int,
    currentGeneration: Long,
    accepted: Boolean,
    failureWire: String?,
    startupAction: Int,
    currentStartupId: Int = id,
    currentCommandId: Int = id,
): ProxyControlReply? {
    // The defaults of id make the command-id and startup-id checks pass when the caller omits
    // them.
    if (
        expected.id != id ||
        expected.action != action ||
        expected.generation != currentGeneration ||
        id != currentCommandId ||
        (action == startupAction && id != currentStartupId)
    ) return null
    return ProxyControlReply(
        accepted,
        if (!accepted && action == startupAction) {
            StartupFailure.fromWire(failureWire)
        } else {
            null
        },
    )
}
