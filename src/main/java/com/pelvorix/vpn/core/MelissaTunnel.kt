/*
 * Listens for state changes of one tunnel. A drop of the manager's current tunnel outside a
 * disconnect clears the tunnel guard flag and publishes a new status.
 */
package com.pelvorix.vpn.core

import org.amnezia.awg.backend.Tunnel

/** Наблюдатель состояния AWG-туннеля. */
internal class MelissaTunnel(
    private val manager: VpnConnectionManager,
) : Tunnel {
    override fun getName(): String = "melissa"

    override fun onStateChange(newState: Tunnel.State) {
        // Реагируем только на падение текущего туннеля вне штатного отключения.
        if (
            manager.currentTunnel !== this ||
            newState != Tunnel.State.DOWN ||
            manager.mutableStatus.value.state == VpnState.DISCONNECTING
        ) return
        manager.awgGuardActive = false
        // Every other status field takes its default value.
        manager.mutableStatus.value = VpnStatus(guardActive = manager.guardEnabled())
    }
}
