/*
 * Turns a running proxy into a published CONNECTED status on the manager; if the proxy is not
 * running, it throws a SERVICE startup failure and publishes nothing.
 */
package com.pelvorix.vpn.core

import com.pelvorix.vpn.connection.ConnectionCandidate

/** Публикация VPN-статуса после успешного запуска локального прокси. */
internal fun applyConnectedStatus(
    proxy: ProxyEngineClient,
    candidate: ConnectionCandidate,
    manager: VpnConnectionManager,
    reserveCount: Int,
) {
    if (!proxy.running) throw StartupFailureException(StartupFailure.SERVICE)
    // The proxy may have settled on a different candidate than the one passed in. Its choice wins,
    // so the stored key and the server name, id and protocol all describe the proxy's pick.
    val activeCandidate = proxy.selectedCandidate ?: candidate
    manager.activeCandidateKey = activeCandidate.key
    manager.mutableStatus.value = VpnStatus(
        state = VpnState.CONNECTED,
        serverName = activeCandidate.server.name,
        handshake = activeCandidate.isAwg,
        serverId = activeCandidate.server.id,
        connectedSince = manager.connectedAt,
        protocol = activeCandidate.transport.type,
        guardActive = manager.guardEnabled(),
        readyReserves = proxy.readyReserves,
        requestedReserves = reserveCount,
        readyReserveRoutes = proxy.readyReserveRoutes,
    )
}
