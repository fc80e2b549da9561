/*
 * Refreshes the foreground notification only in the connected state and leaves it unchanged in
 * every other state. The text depends on readiness: the server name when internet is ready, then
 * the connection check, otherwise the internet-access check.
 */
package com.pelvorix.vpn.core

internal class StatusForegroundNotifier(
    private val service: MelissaVpnService,
) {
    suspend fun update(status: VpnStatus) {
        if (status.state == VpnState.CONNECTED) {
            service.startForeground(
                VpnNotifications.ID,
                service.notification(
                    when {
                        status.internetReady -> "Подключено: ${status.serverName}"
                        status.checkingConnection -> "Проверяем связь"
                        else -> "Проверяем доступ в интернет"
                    },
                ),
            )
        }
    }
}
