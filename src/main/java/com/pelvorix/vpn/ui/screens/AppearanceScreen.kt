/*
 * Builds a scrolling settings screen of grouped rows and a chip picker for how many reserve
 * channels to keep. AppearanceScreen keeps a saveable flag that swaps its whole content for
 * SplitTunnelScreen, and clearing that flag brings the settings list back. Otherwise it composes
 * sections inside PremiumSettingsTheme and passes routingEditable down to both the reserve picker
 * and the split tunnel screen. ReserveChannelSettings stores the chosen count in private shared
 * preferences and mirrors it in Compose state so the chips redraw at once.
 */
package com.pelvorix.vpn.ui.screens

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.pelvorix.vpn.tile.rememberQuickTileState

@Composable
fun AppearanceScreen(
    skin: AppSkin,
    onSelect: (AppSkin) -> Unit,
    onBack: () -> Unit,
    routingEditable: Boolean = false
) {
    // rememberSaveable keeps the flag through configuration changes, so a rotated device stays on
    // the split tunnel screen.
    var splitTunnelOpen by rememberSaveable { mutableStateOf(false) }
    val closeSplitTunnel = { splitTunnelOpen = false }

    // While open, the split tunnel screen replaces this one.
    if (splitTunnelOpen) {
        // The split tunnel screen gets the same editability and returns here only by calling the
        // lambda that clears the flag.
        SplitTunnelScreen(
            routingEditable,
            closeSplitTunnel
        )
        // Returning early means the BackHandler below is never registered while the split tunnel
        // screen is shown, so this screen's onBack does not catch that back press.
        return
    }
    // Registered only on the main path, it sends the system back gesture to onBack.
    BackHandler(onBack = onBack)

    PremiumSettingsTheme {
        Column(
            Modifier
                .fillMaxSize()
                .settingsBackground()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp)
        ) {
            SettingsHeader(
                title = "Ваш телефон",
                onBack = onBack
            )
            Text(
                text = "Параметры, которые помогают сохранять соединение и быстро управлять ВЧС.",
                style = MaterialTheme.typography.bodyMedium,
                color = settingsMuted
            )

            SettingsSection("Работа в фоне") {
                // The row is always checked, disabled and read-only, so it only shows a fixed
                // state and ignores taps.
                SettingsSwitchRow(
                    title = "Фоновая работа",
                    subtitle = "Прокси и управление остаются активными при сворачивании.",
                    checked = true,
                    enabled = false,
                    readOnly = true,
                    onCheckedChange = {}
                )
            }

            SettingsSection("Защита соединения") {
                VpnInternetProtectionSettings()
            }

            SettingsSection(
                title = "Резервные каналы",
                subtitle = "Резервы заранее подключаются и проверяются. При отказе основного используется готовый канал."
            ) {
                ReserveChannelSettings(routingEditable)
            }

            SettingsSection("Маршрутизация") {
                SettingsActionRow(
                    title = "Раздельное туннелирование",
                    subtitle = "Приложения · локальная сеть",
                    onClick = { splitTunnelOpen = true }
                )
            }

            SettingsSection("Быстрый доступ") {
                // The switch mirrors whatever rememberQuickTileState reports, and its empty change
                // handler leaves toggling to the tile itself.
                val quickTileActive = rememberQuickTileState()
                SettingsSwitchRow(
                    title = "Плитка в шторке",
                    subtitle = "Подключайте и отключайте ВЧС без возврата в приложение.",
                    checked = quickTileActive,
                    readOnly = true,
                    onCheckedChange = {}
                )
            }

            SettingsSection("Поддержка") {
                SettingsActionRow(
                    title = "Отправить исправленный файл",
                    subtitle = "Важное исправление без обновления всем пользователям.",
                    actionText = "Передать",
                    emphasized = true,
                    onClick = {},
                    enabled = false
                )
            }
            SettingsVersionFooter()
        }
    }
}

@Composable
fun ReserveChannelSettings(editable: Boolean) {
    val context = LocalContext.current
    // Keying remember on the context repeats the preferences lookup only when the context changes.
    val prefs = remember(context) {
        context.getSharedPreferences("connection_preferences", Context.MODE_PRIVATE)
    }
    // Absent key gives 1, and coerceIn maps any stored value outside 0..2 to the nearest end, so a
    // stored 5 selects the two-reserve chip. Unkeyed remember reads the preference once, so writes
    // made elsewhere later are not picked up here.
    var reserveCount by remember {
        mutableIntStateOf(
            prefs.getInt("hot_reserve_count", 1).coerceIn(0, 2)
        )
    }

    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Each pair links a stored count to its label. commit writes synchronously before the
        // state changes, and weight(1f) gives the three chips equal widths.
        listOf(0 to "Выкл.", 1 to "Один", 2 to "Два").forEach { (value, label) ->
            FilterChip(
                selected = reserveCount == value,
                enabled = editable,
                onClick = {
                    prefs.edit().putInt("hot_reserve_count", value).commit()
                    reserveCount = value
                },
                label = { Text(label) },
                modifier = Modifier.weight(1f)
            )
        }
    }
    // The hint follows editable: costs of extra reserves when changes are allowed, otherwise when
    // the count can be changed.
    Text(
        text = if (editable) {
            "Два резерва расходуют больше памяти и энергии. Внешний IP при переключении может измениться."
        } else {
            "Изменить число резервов можно при выключенной ВЧС."
        },
        style = MaterialTheme.typography.bodySmall,
        color = settingsMuted
    )
}
