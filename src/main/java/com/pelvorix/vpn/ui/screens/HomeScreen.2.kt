package com.pelvorix.vpn.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Autorenew
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.pelvorix.vpn.connection.ManualConnectionSelection
import com.pelvorix.vpn.core.VpnStatus
import com.pelvorix.vpn.data.model.ProtocolType
import com.pelvorix.vpn.mesh.PublicCatalogueSnapshot

// Hides the fallback picker, then runs the action.
private fun hideAndRun(action: () -> Unit, visible: MutableState<Boolean>) {
    // The picker is hidden before the action runs, so an action that sets it visible again still
    // ends with it shown.
    visible.value = false
    action()
}
private fun hideThenRun(action: () -> Unit, visible: MutableState<Boolean>) {
    visible.value = false
    action()
}
@Composable
private fun ColumnScope.reserveCountRow(reserveCount: MutableIntState, onCycle: () -> Unit) {
    SettingsActionRow(
        title = "Резервы: ${reserveCount.intValue}",
        subtitle = "Выбрать 0, 1 или 2 готовых запасных канала",
        icon = Icons.Outlined.Tune,
        onClick = onCycle
    )
}
@Composable
private fun ColumnScope.serverSettingsRows(
    accessState: ClientAccessState,
    snapshot: PublicCatalogueSnapshot?,
    chosenProtocol: ProtocolType?,
    status: VpnStatus,
    automaticProtocol: Boolean,
    connected: Boolean,
    setupLoading: Boolean,
    otherServerSwitchAllowed: Boolean,
    onReloadAccess: () -> Unit,
    onCancelAccessLoading: () -> Unit,
    onStartManualProtocol: (ProtocolType?) -> Unit,
    onOpenServerCards: () -> Unit,
    hasSavedRoutes: Boolean,
    showFallbackPicker: MutableState<Boolean>,
    serverCardsVisible: MutableState<Boolean>
) {
    // This row appears only once a catalogue snapshot exists. Clicking it closes the fallback
    // picker and opens the server cards, so the two are never shown together from here.
    if (snapshot != null) {
        SettingsActionRow(
            title = "Каталог серверов: ${snapshot.nodes.size}",
            subtitle = "Все узлы доступны для выбора без загрузки каталога",
            icon = Icons.Outlined.SwapHoriz,
            onClick = {
                showFallbackPicker.value = false
                serverCardsVisible.value = true
            }
        )
    }
    // A null protocol means automatic selection, and the click passes null to switch back to it.
    val automaticChannel = chosenProtocol == null
    // The row is disabled while automatic selection is already on. While connected, it is enabled
    // only during setup loading.
    SettingsActionRow(
        title = if (automaticChannel) {
            "Протокол: автоматически"
        } else {
            "Автоматический выбор протокола"
        },
        subtitle = if (automaticChannel) {
            "Подбираем доступный протокол для вашего маршрута"
        } else {
            "Сейчас выбран ${ManualConnectionSelection.label(chosenProtocol)}. Нажмите, чтобы вернуть автоматический выбор"
        },
        icon = Icons.Outlined.Tune,
        enabled = !automaticProtocol && (!connected || setupLoading),
        onClick = { onStartManualProtocol(null) }
    )
    HorizontalDivider(
        color = settingsMuted.copy(alpha = 0.10f)
    )
    SettingsActionRow(
        title = "Другой сервер",
        subtitle = "Сменить маршрут без лишних действий",
        icon = Icons.Outlined.SwapHoriz,
        enabled = otherServerSwitchAllowed,
        onClick = { hideThenRun(onOpenServerCards, showFallbackPicker) }
    )
    // The reload row is disabled while busy and the cancel row below exists only then, so only one
    // of the two can be used at a time.
    SettingsActionRow(
        title = "Обновить подключения",
        subtitle = "Получить актуальные серверы и маршруты",
        icon = Icons.Outlined.Autorenew,
        enabled = !accessState.busy,
        onClick = onReloadAccess
    )
    if (accessState.busy) {
        SettingsActionRow(
            title = "Отменить обновление",
            subtitle = "Сохранённые подключения останутся доступны",
            icon = Icons.Outlined.Autorenew,
            onClick = onCancelAccessLoading
        )
    }
    // Background loading shows progress but offers no cancel row.
    if (accessState.busy || accessState.backgroundLoading) {
        LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth(),
            color = settingsCyan,
            trackColor = settingsCyan.copy(alpha = 0.10f)
        )
    }
    accessState.message?.let { message ->
        Text(
            message,
            color = settingsMuted,
            style = MaterialTheme.typography.bodySmall
        )
    }
    accessState.error?.let { message ->
        Text(
            message,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall
        )
    }
    // This hint needs all three: an access error, saved routes, and no active connection.
    if (accessState.error != null && hasSavedRoutes && !connected) {
        Text(
            text = "Сохранённые маршруты доступны. Включите ВЧС и повторите обновление через него.",
            color = settingsMuted,
            style = MaterialTheme.typography.bodySmall
        )
    }
    status.error?.let { message ->
        Text(
            message,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall
        )
    }
    // When the guard is on but the internet is not ready, the text depends on whether the
    // connection is still being checked.
    if (status.guardActive && !status.internetReady) {
        Text(
            if (status.checkingConnection) {
                "Сохраняем подключение и перепроверяем связь. Кнопка «Выключить» завершает соединение."
            } else {
                "Трафик заблокирован до восстановления маршрута. Кнопка «Выключить» снимает защиту."
            },
            color = settingsMuted,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
