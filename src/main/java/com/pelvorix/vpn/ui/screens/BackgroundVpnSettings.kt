/*
 * Renders a settings section on keeping the connection alive in the background: a status line for
 * the battery exemption and rows that open the related system screens. The exemption flag lives in
 * remembered state, read on first composition and re-read on every resume. Returning from a system
 * screen therefore updates the label. A collapsible device hint appears only when colorOs()
 * matches.
 */
package com.pelvorix.vpn.ui.screens

import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BatteryFull
import androidx.compose.material.icons.outlined.Launch
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect

/** Android guidance for keeping the connection running with the screen off. */
@Composable
fun BackgroundVpnSettings() {
    val context = LocalContext.current
    // remember keeps the flag across recompositions. Without the resume refresh below, it would
    // stay stale after the user changes the setting elsewhere.
    var batteryAllowed by remember { mutableStateOf(BackgroundVpnPermissions.batteryAllowed(context)) }
    var expertHintVisible by remember { mutableStateOf(false) }
    // ON_RESUME fires when the user comes back from any settings screen opened by the rows below.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        batteryAllowed = BackgroundVpnPermissions.batteryAllowed(context)
    }
    Text("Соединение при выключенном экране", color = settingsInk, style = MaterialTheme.typography.titleMedium)
    Text(
        "ВЧС продолжает работать, когда вы сворачиваете приложение или блокируете экран. Разрешите фоновую работу, чтобы телефон не останавливал соединение.",
        color = settingsMuted,
        style = MaterialTheme.typography.bodySmall,
        lineHeight = 19.sp,
    )
    // Text and colour both follow the flag: true shows the allowed message in cyan, false shows
    // the prompt in gold.
    Text(
        if (batteryAllowed) "Фоновая работа разрешена" else "Проверьте разрешение на работу в фоне",
        color = if (batteryAllowed) settingsCyan else settingsGold,
        style = MaterialTheme.typography.labelMedium,
    )
    // batteryRequest returns the app details page rather than a direct exemption dialog.
    SettingsActionRow(
        "Разрешить работу в фоне",
        "Батарея и энергосбережение",
        Icons.Outlined.BatteryFull,
    ) { BackgroundVpnPermissions.open(context, BackgroundVpnPermissions.batteryRequest(context)) }
    // autoStartSettings chooses the vendor startup list or general Settings; open() supplies a
    // fallback if launching fails.
    SettingsActionRow(
        "Настройки запуска",
        "Дополнительные разрешения телефона",
        Icons.Outlined.Launch,
    ) { BackgroundVpnPermissions.open(context, BackgroundVpnPermissions.autoStartSettings(context)) }
    SettingsActionRow(
        "Уведомления ВЧС",
        "Статус соединения и быстрое отключение",
        Icons.Outlined.NotificationsNone,
    ) {
        // Unlike the two rows above, this launch bypasses open(), so no fallback screen is tried.
        // EXTRA_APP_PACKAGE selects this app's notification page.
        context.startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
        )
    }
    // This builds the same intent as appSettings() inline and also launches it without open().
    SettingsActionRow(
        "Настройки приложения",
        "Все разрешения Мелиссы в Android",
        Icons.Outlined.Tune,
    ) { context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))) }

    // The toggle button and hint exist only when colorOs() matches. expertHintVisible flips on
    // each tap, and AnimatedVisibility animates the hint in and out.
    if (BackgroundVpnPermissions.colorOs()) {
        TextButton(onClick = { expertHintVisible = !expertHintVisible }) {
            Text(
                if (expertHintVisible) "Скрыть подсказку для этого телефона" else "Подсказка для этого телефона",
                color = settingsCyan,
            )
        }
        AnimatedVisibility(expertHintVisible) {
            Text(
                "На устройствах Oppo, Realme и OnePlus дополнительно проверьте «Запуск приложения»: выберите Мелиссу и разрешите «Автозапуск» и «Фоновую активность». Это системное ограничение устройства, а не параметр VPN-приложения.",
                color = settingsMuted,
                style = MaterialTheme.typography.bodySmall,
                lineHeight = 19.sp,
            )
        }
    }
}
