package com.pelvorix.vpn.core

/** Отмечает в статусе включённую защиту; без блокирующей ВЧС-службы это ошибка. */
internal fun applyGuardLost(
    proxy: ProxyEngineClient,
    manager: VpnConnectionManager,
) {
    // Throws IllegalStateException when the VPN service is not blocking, leaving the status
    // untouched.
    check(proxy.blocking) { "ВЧС-служба потеряна после включения защиты" }
    // Server fields are kept; the reserve state is cleared.
    manager.mutableStatus.value = manager.mutableStatus.value.copy(
        guardActive = true,
        readyReserves = 0,
        readyReserveRoutes = emptyList(),
    )
}
