package com.pelvorix.vpn.core

/** Выключает активный локальный прокси, если он есть. */
internal suspend fun disconnectActiveProxy(manager: VpnConnectionManager) {
    val proxy = manager.activeProxy ?: return
    // The guard is kept on disconnect only if the proxy was not already asked for it.
    proxy.disconnect(releaseGuard = proxy.guardRequested)
}
