/*
 * Turns each emitted status into diagnostics events, a journal entry and side effects on the
 * service. The previous status is kept in a holder shared with the caller and replaced before
 * reporting. This lets each event compare the new status with the one before it. Exit checks are
 * dropped when they no longer match the connection, and a health wake is sent when a disconnect is
 * needed.
 */
package com.pelvorix.vpn.core

import com.pelvorix.vpn.diagnostics.DiagnosticsEventType
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class StatusFlowCollector<T>(
    private val previousDiagnosticsStatus: Ref.ObjectRef<VpnStatus?>,
    private val service: MelissaVpnService,
) : FlowCollector<VpnStatus> {
    override suspend fun emit(value: VpnStatus) {
        val previous = previousDiagnosticsStatus.element
        previousDiagnosticsStatus.element = value
        service.reportDiagnostics { network, inForeground, isInteractive ->
            val selected = service.manager.currentCandidate()
            // The connection-ready event is recorded only on the change to internet-ready. A first
            // status that is already ready counts as that change.
            if (value.internetReady && (previous == null || !previous.internetReady)) {
                recordEvent(
                    DiagnosticsEventType.CONNECTION_READY,
                    selected,
                    networkType = network,
                    reserveCount = value.requestedReserves,
                    readyReserves = value.readyReserves,
                    foreground = inForeground,
                    screenOn = isInteractive,
                )
            }
            // A missing previous status counts as zero ready reserves. So a first status with two
            // ready reserves records one event, not one for each reserve.
            if (value.readyReserves > (previous?.readyReserves ?: 0)) {
                recordEvent(
                    DiagnosticsEventType.RESERVE_READY,
                    networkType = network,
                    reserveCount = value.requestedReserves,
                    readyReserves = value.readyReserves,
                    foreground = inForeground,
                    screenOn = isInteractive,
                )
            }
            if (diagnosticsReservePromoted(previous, value)) {
                recordEvent(
                    DiagnosticsEventType.RESERVE_PROMOTED,
                    selected,
                    networkType = network,
                    reserveCount = value.requestedReserves,
                    readyReserves = value.readyReserves,
                    foreground = inForeground,
                    screenOn = isInteractive,
                )
            }
        }
        service.journal.record("state", value, service.preferences.connectionRequested())
        // A check matches only if the serverId and connectedSince stored in its result equal those
        // of the new status.
        val activeCheck = service.exitCheck
        // A running exit check that no longer matches the current connection is dropped.
        if (activeCheck?.isActive == true &&
            (
                service.exitCheckResult["serverId"] != value.serverId ||
                    service.exitCheckResult["connectedSince"] != value.connectedSince ||
                    !value.internetReady
                )
        ) {
            service.exitCheck?.cancel()
            // The timestamp is in milliseconds, unlike the second-based times used elsewhere in
            // this package.
            service.exitCheckResult = mapOf("state" to "stale", "checkedAt" to System.currentTimeMillis())
        }
        // The health loop is woken only while a connection is still requested. trySend does not
        // suspend, so if the channel cannot accept the value, this wake is not delivered.
        if (value.disconnectRequired && service.preferences.connectionRequested()) {
            service.healthWake.trySend(Unit)
        }
    }
}
