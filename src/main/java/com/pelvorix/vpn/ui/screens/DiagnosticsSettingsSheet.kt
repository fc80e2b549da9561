/*
 * Shows the user's choice about connection diagnostics in two places: a prompt that appears on its
 * own and a settings bottom sheet with a switch and explanatory text. Both get a
 * ConnectionDiagnostics from ConnectionDiagnostics.get for the current context. Both ask it for a
 * DiagnosticsConsentRequest through requestEnabled and keep that request in local state. While the
 * request is non-null, a shared consent dialog is shown. The dialog's answer goes back through
 * decideConsent with the same request, and then the request is cleared so the dialog leaves
 * composition.
 */
package com.pelvorix.vpn.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelvorix.vpn.diagnostics.ConnectionDiagnostics
import com.pelvorix.vpn.diagnostics.DiagnosticsConsentRequest

/**
 * Draws no UI of its own apart from the consent dialog, so it can sit on any screen where the
 * one-time question may need to appear.
 */
@Composable
fun DiagnosticsPermissionPrompt() {
    val context = LocalContext.current
    // Keyed on context, so the lookup is redone only when the context changes and reused on every
    // other recomposition.
    val diagnostics = remember(context) { ConnectionDiagnostics.get(context) }
    // rememberSaveable keeps this flag across configuration changes and saved-state restoration,
    // so rotating the screen does not trigger a second offer.
    var offered by rememberSaveable { mutableStateOf(false) }
    // Plain remember, so an unanswered request is lost on a configuration change, and because
    // offered is already true the dialog does not come back.
    var pendingRequest by remember { mutableStateOf<DiagnosticsConsentRequest?>(null) }

    // Offer consent only once per saved state, and only while settings still need it.
    LaunchedEffect(diagnostics) {
        // settings() is read once when the effect starts and is not observed, so later changes to
        // needsConsent do not rerun this check.
        if (!offered && diagnostics.settings().needsConsent) {
            // The flag is set before the request is made, so the offer counts as made even if the
            // user never answers the dialog.
            offered = true
            pendingRequest = diagnostics.requestEnabled(true)
        }
    }

    // Any non-null request opens the dialog, whichever value was passed to requestEnabled.
    pendingRequest?.let { request ->
        DiagnosticsConsentDialog(
            onDecision = { enabled ->
                diagnostics.decideConsent(request, enabled)
                pendingRequest = null
            },
        )
    }
}

/**
 * Opt-in is required because ModalBottomSheet and rememberModalBottomSheetState are experimental
 * Material 3 APIs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DiagnosticsSettingsSheet(
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val diagnostics = remember(context) { ConnectionDiagnostics.get(context) }
    // Collection pauses while the lifecycle is below STARTED, and settings always holds the latest
    // value emitted by the flow.
    val settings by diagnostics.settingsFlow.collectAsStateWithLifecycle()
    var pendingRequest by remember { mutableStateOf<DiagnosticsConsentRequest?>(null) }

    PremiumSettingsTheme {
        // skipPartiallyExpanded opens the sheet at full height with no half-height stop.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        // onDismiss is used both for swipe or outside-tap dismissal and for the header's back
        // action.
        ModalBottomSheet(
            onDismissRequest = onDismiss,
            sheetState = sheetState,
            containerColor = settingsBackground,
            contentColor = settingsInk,
            modifier = Modifier.testTag("diagnostics-settings"),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                SettingsHeader(
                    title = "Диагностика и статистика",
                    onBack = onDismiss,
                    testTag = "diagnostics-settings-close",
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // weight(1f) gives the text column all the width the switch does not need, so
                    // the switch stays at its natural size at the end of the row.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            "Помогать улучшать подключения",
                            style = MaterialTheme.typography.titleMedium,
                            color = settingsInk,
                        )
                        Text(
                            if (settings.collectionEnabled) {
                                "Сбор разрешён. Отчёты отправляются автоматически."
                            } else {
                                "Сбор и отправка выключены."
                            },
                            style = MaterialTheme.typography.bodySmall,
                            color = settingsMuted,
                        )
                    }
                    // checked follows settings rather than local state, so a tap only creates a
                    // request, and the switch shows the new position once settingsFlow emits it;
                    // turning the switch off also opens the consent dialog.
                    Switch(
                        checked = settings.collectionEnabled,
                        onCheckedChange = { enabled ->
                            pendingRequest = diagnostics.requestEnabled(enabled)
                        },
                        modifier = Modifier.testTag("diagnostics-enabled"),
                    )
                }

                Text(
                    "Собираем время и результаты попыток, протокол и адрес нашего сервера, ошибки по категориям, смену сети и резервов, состояние экрана и приложения в фоне. Модель телефона и версии помогают находить особенности Android.",
                    color = settingsMuted,
                )
                Text(
                    "Не собираем сайты, содержимое трафика, DNS-запросы, пользовательские IP в отчётах, ключи или пароли. Постоянного идентификатора нет.",
                    color = settingsMuted,
                )
                Text(
                    "Получатель: команда ВЧС Вереск, reports.example. Хранение — до 7 дней. Отказ и отключение не ограничивают работу ВЧС.",
                    color = settingsMuted,
                )
                // Always requests enabling, even when collection is already on, so this button
                // reopens the dialog to show the terms again.
                TextButton(
                    onClick = { pendingRequest = diagnostics.requestEnabled(true) },
                    modifier = Modifier.testTag("diagnostics-consent-details"),
                ) {
                    Text(if (settings.collectionEnabled) "Статистика включена" else "Разрешить отправку")
                }
            }
        }
    }

    // Placed outside PremiumSettingsTheme and the sheet; the dialog opens in its own window above
    // the sheet.
    pendingRequest?.let { request ->
        DiagnosticsConsentDialog(
            onDecision = { enabled ->
                diagnostics.decideConsent(request, enabled)
                pendingRequest = null
            },
        )
    }
}

/**
 * Reports only a boolean, so each caller pairs the answer with the request it holds before calling
 * decideConsent.
 */
@Composable
private fun DiagnosticsConsentDialog(
    onDecision: (Boolean) -> Unit,
) {
    // Applies its own theme because the sheet calls it outside that sheet's PremiumSettingsTheme
    // block, and the prompt calls it with no theme wrapper.
    PremiumSettingsTheme {
        AlertDialog(
            modifier = Modifier.testTag("diagnostics-consent-dialog"),
            onDismissRequest = { onDecision(false) },
            title = { Text("Помогать улучшать подключения?") },
            text = {
                Text(
                    "Собираем время и результаты попыток, протокол и адрес нашего сервера, ошибки по категориям, смену сети и резервов, состояние экрана и приложения в фоне. Модель телефона и версии помогают находить особенности Android. Не собираем сайты, содержимое трафика, DNS-запросы, пользовательские IP в отчётах, ключи или пароли. Отчёты получает команда ВЧС Вереск на reports.example, хранятся до 7 дней. Отказ или отключение можно изменить в любой момент и не ограничит работу ВЧС.",
                )
            },
            confirmButton = {
                TextButton(
                    onClick = { onDecision(true) },
                    modifier = Modifier.testTag("diagnostics-consent-allow"),
                ) {
                    Text("Помочь улучшать")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { onDecision(false) },
                    modifier = Modifier.testTag("diagnostics-consent-decline"),
                ) {
                    Text("Не отправлять")
                }
            },
        )
    }
}
