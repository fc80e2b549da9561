/*
 * Builds a block of settings content about Android's block-without-VPN option. It shows a heading
 * and an explanation, then a row that opens the system VPN settings. Two notes follow: one on how
 * to turn the option on there, and one warning that while blocking is on, disconnecting in the app
 * does not restore normal internet.
 */
package com.pelvorix.vpn.ui.screens

import android.content.Intent
import android.provider.Settings
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp

/**
 * Emits its Text and row children with no container of its own, so the caller's layout, such as a
 * Column, decides how they stack.
 */
@Composable
fun VpnInternetProtectionSettings() {
    // Captured during composition so the click lambda can start the system settings activity
    // later.
    val context = LocalContext.current
    Text("Интернет только через ВЧС", color = settingsInk, style = MaterialTheme.typography.titleMedium)
    Text(
        "Дополнительная защита Android блокирует обычный интернет, пока ВЧС отключён или восстанавливает соединение.",
        color = settingsMuted,
        style = MaterialTheme.typography.bodySmall,
        lineHeight = 19.sp,
    )
    // Turning blocking on or off happens in the system VPN screen, so this row only opens that
    // screen and changes nothing itself.
    SettingsActionRow(
        title = "Блокировать интернет без ВЧС",
        subtitle = "Открыть системные настройки защиты",
        icon = Icons.Outlined.Shield,
        onClick = { context.startActivity(Intent(Settings.ACTION_VPN_SETTINGS)) },
    )
    Text(
        "В Android откройте параметры подключения «Мелисса ВЧС», включите постоянную работу и блокировку остальных подключений. Названия параметров могут отличаться на разных телефонах.",
        color = settingsMuted,
        style = MaterialTheme.typography.bodySmall,
        lineHeight = 19.sp,
    )
    // The gold tint at 85% alpha sets this warning apart from the muted notes above it.
    Text(
        "Пока блокировка включена, кнопка отключения ВЧС не вернёт обычный интернет. Для этого выключите блокировку в тех же настройках Android.",
        color = settingsGold.copy(alpha = 0.85f),
        style = MaterialTheme.typography.bodySmall,
        lineHeight = 19.sp,
    )
}
