package com.pelvorix.vpn.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvorix.vpn.core.VpnStatus
import com.pelvorix.vpn.data.model.ProtocolType
import com.pelvorix.vpn.mesh.MeshMode
import com.pelvorix.vpn.mesh.PublicCatalogueSnapshot
import com.pelvorix.vpn.tile.AddVpnTileButton

// Content of the home screen's settings bottom sheet: header, plan card,
// settings sections and version footer.

@Composable
private fun ColumnScope.HomeScreenSheetContent(
    sheetVisible: MutableState<Boolean>,
    diagnosticsVisible: MutableState<Boolean>,
    preferences: SharedPreferences,
    mode: MeshMode,
    snapshot: PublicCatalogueSnapshot,
    protocolType: ProtocolType,
    isConnected: Boolean,
    isVpnActive: Boolean,
    status: VpnStatus,
    routeHops: List<Pair<String, String>>,
    showHeaderAdvanced: Boolean,
    showDiagnosticsHeader: Boolean,
    accessState: ClientAccessState,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onRetry: () -> Unit,
    onProtocolChange: (ProtocolType) -> Unit,
    selectedMainTab: MutableIntState,
    routeHopsExpanded: MutableState<Boolean>,
    routeTitle: String,
    routeHopsFlat: List<String>,
    routeExtraModules: List<Pair<String, String>>,
    privacyNoTracesAccepted: MutableState<Boolean>,
    psiphonFoundationAccepted: MutableState<Boolean>,
    homePrivacyAccepted: MutableState<Boolean>,
    dcTransportAccepted: MutableState<Boolean>,
    onOpenPlan: (() -> Unit)?,
    onOpenPlatformSettings: (() -> Unit)?,
    onOpenReserveChannels: () -> Unit,
    context: Context,
    supportVisible: MutableState<Boolean>,
) {
    // Background goes before verticalScroll so it stays fixed to the sheet while content scrolls.
    // Padding comes after, so it scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .settingsBackground()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(top = 4.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp),
    ) {
        SettingsHeader(
            title = "Настройки",
            onClose = { sheetVisible.value = false },
            testTag = "website-close-settings",
        )

        // The plan card appears only when a callback is supplied. The sheet is hidden before
        // navigating, so it does not stay open behind the plan screen.
        if (onOpenPlan != null) {
            SettingsPlanCard(
                onClick = {
                    sheetVisible.value = false
                    onOpenPlan()
                },
            )
        }

        SettingsSection(title = "Резервные каналы") {
            // This is a read-only preview. No channel is armed, none are enabled, and arming
            // changes are ignored. Real selection happens in the collector opened through
            // onOpenReserveChannels.
            ReserveChannelsSection(
                channels = ReserveChannelsDefaults.previewCollector,
                modifier = Modifier.fillMaxWidth(),
                armedChannelId = null,
                onArmedChannelChange = {},
                enabledChannelIds = emptySet(),
                channelLabels = emptyMap(),
                showTitle = false,
                surface = ReserveChannelCollectorSurface.HOME_SETTINGS,
                showOpenCollectorButton = true,
                onOpenCollector = onOpenReserveChannels,
            )
        }

        SettingsSection(title = "Подключение") {
            // isAutoProtocol is true only for MeshMode.AUTO. showHeaderAdvanced controls the
            // advanced protocol menu.
            HomeConnectControl(
                status = status,
                protocolType = protocolType,
                isVpnActive = isVpnActive,
                showAdvancedProtocolMenu = showHeaderAdvanced,
                isAutoProtocol = mode == MeshMode.AUTO,
                accessState = accessState,
                onProtocolSelected = onProtocolChange,
                onToggleConnection = {
                    if (isConnected) {
                        // The toggle branches on isConnected, not isVpnActive or status, so these
                        // flags must agree for the button to act as labelled.
                        onDisconnect()
                    } else {
                        onConnect()
                    }
                },
                onRetry = onRetry,
                onViewDiagnostics = {
                    if (showDiagnosticsHeader) {
                        // Closing the sheet before showing diagnostics keeps the two from
                        // stacking. When showDiagnosticsHeader is false, the tap does nothing.
                        sheetVisible.value = false
                        diagnosticsVisible.value = true
                    }
                },
            )
        }

        SettingsSection(
            title = "Ваш маршрут",
            footnote = "Приложение само перебирает адреса и протоколы выбранного маршрута.",
        ) {
            // Mode and modules come from preferences first. The live mode and the keys derived
            // from snapshot and routeHops are only fallbacks. Hop labels and protocol labels both
            // map routeHops in order, so index i of each describes the same hop.
            RoutePathCard(
                routeModeLabel = currentRouteModeLabel(
                    preferences = preferences,
                    modes = buildRouteModeOptions(snapshot),
                    fallbackMode = mode,
                ),
                routeModuleKeys = currentRouteModules(
                    preferences = preferences,
                    fallbackModuleIds = homeRouteModuleKeys(snapshot, routeHops),
                ),
                routeHopLabels = routeHops.map { hop ->
                    homeRouteModuleLabel(hop.first, snapshot)
                },
                routeProtocolLabels = routeHops.map { it.second },
                isActive = isVpnActive,
                isLocked = accessState is ClientAccessState.AccessDenied,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        SettingsSection(title = "Быстрый доступ") {
            Text(
                text = "Подключайтесь прямо из шторки телефона — не открывая приложение.",
                style = MaterialTheme.typography.bodySmall,
                color = settingsMuted,
                lineHeight = 19.sp,
            )
            AddVpnTileButton()
            // This row is shown only when the host supplies a callback. Like other in-app
            // destinations, it closes the sheet first.
            if (onOpenPlatformSettings != null) {
                SettingsActionRow(
                    title = "Настройки телефона",
                    subtitle = "Фон, защита, раздельное туннелирование и плитка ВЧС",
                    icon = Icons.Outlined.NotificationsNone,
                    onClick = {
                        sheetVisible.value = false
                        onOpenPlatformSettings()
                    },
                )
            }
        }

        SettingsSection(title = "Диагностика") {
            // Unlike the connect control's diagnostics link, this row always opens diagnostics,
            // whatever showDiagnosticsHeader is.
            SettingsActionRow(
                title = "Диагностика и статистика",
                subtitle = "Разрешение на отправку технических отчётов",
                icon = Icons.Outlined.Tune,
                onClick = {
                    sheetVisible.value = false
                    diagnosticsVisible.value = true
                },
            )
        }

        SettingsSection(title = "Поддержка") {
            // External links leave the sheet open, so it is still there when the user returns from
            // the browser.
            SettingsActionRow(
                title = "Сайт Примерной ВЧС",
                subtitle = "site.example",
                icon = Icons.Outlined.Language,
                onClick = { openVchsWebsite(context) },
            )
            SettingsActionRow(
                title = "Политика конфиденциальности",
                subtitle = "site.example",
                icon = Icons.Outlined.Language,
                onClick = { openVchsPrivacyPolicy(context) },
            )
            // This opens an in-app screen, so the sheet is closed just as for diagnostics.
            SettingsActionRow(
                title = "Открытые компоненты",
                subtitle = "Лицензии и уведомления",
                icon = Icons.Outlined.Language,
                onClick = {
                    sheetVisible.value = false
                    supportVisible.value = true
                },
            )
            SupportEmailButton()
        }

        SettingsSection(title = "Приложение") {
            AppWebControlSection()
        }

        SettingsVersionFooter()
    }
}
