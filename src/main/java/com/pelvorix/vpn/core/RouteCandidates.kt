package com.pelvorix.vpn.core

import com.pelvorix.vpn.connection.ConnectionCandidate
import com.pelvorix.vpn.connection.ManualConnectionSelection
import com.pelvorix.vpn.data.model.ProtocolType
import com.pelvorix.vpn.data.model.ServerConfig

// The working protocol is only pinned when switching quickly.
suspend fun routeCandidates(
    servers: List<ServerConfig>,
    switchSource: ServerConfig,
    responsive: Set<String>,
    workingProtocol: ProtocolType,
    quickSwitch: Boolean
): List<ConnectionCandidate> = ManualConnectionSelection.serverCycle(
    servers, switchSource, responsive,
    if (quickSwitch) workingProtocol else null, quickSwitch
)
