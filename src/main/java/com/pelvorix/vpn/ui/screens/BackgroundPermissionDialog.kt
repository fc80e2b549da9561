/*
 * Shows a modal dialog that explains background work for the VPN and offers buttons into system
 * settings before the caller goes on. The battery status is held as Compose state read from
 * BackgroundVpnPermissions and read again on every resume, so coming back from settings refreshes
 * the first button. Each settings button hands a target built by BackgroundVpnPermissions to its
 * open method. The dialog never changes permissions itself, and only onContinue or onCancel end
 * it.
 */
package com.pelvorix.vpn.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect

/**
 * The caller controls visibility: the dialog holds no shown flag, so it stays up until the caller
 * stops composing it after onContinue or onCancel. Back or an outside tap also calls onCancel.
 */
@Composable
fun BackgroundPermissionDialog(
    onContinue: () -> Unit,
    onCancel: () -> Unit,
) {
    val context = LocalContext.current
    // remember without keys reads the status only once, when the dialog enters composition.
    // Without the resume effect below, the value would stay stale after the user grants the
    // exemption in settings.
    var batteryAllowed by remember {
        mutableStateOf(BackgroundVpnPermissions.batteryAllowed(context))
    }
    // Re-check the battery exemption when the user returns from system settings.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // Writing this state triggers recomposition, which updates the enabled flag and label of
        // the battery button.
        batteryAllowed = BackgroundVpnPermissions.batteryAllowed(context)
    }
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            TextButton(onClick = onContinue) { Text("Продолжить") }
        },
        dismissButton = {
            TextButton(onClick = onCancel) { Text("Не сейчас") }
        },
        title = { Text("Фоновая работа VPN") },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 480.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    "Разрешите Melissa работу в фоне. Это помогает сохранять " +
                        "ВЧС при выключенном экране и восстанавливать его после обрыва сети.",
                )
                // The button is disabled once batteryAllowed is true, for example after returning
                // from settings with the exemption granted. It then shows a status line instead of
                // offering the request again.
                OutlinedButton(
                    onClick = {
                        BackgroundVpnPermissions.open(
                            context,
                            BackgroundVpnPermissions.batteryRequest(context),
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !batteryAllowed,
                ) {
                    Text(
                        if (batteryAllowed) "Android: работа в фоне разрешена"
                        else "Разрешить работу в фоне",
                    )
                }
                // When colorOs() returns true, the text gives device-specific steps for autostart,
                // battery and pinning in recents; otherwise it shows a generic hint.
                Text(
                    if (BackgroundVpnPermissions.colorOs()) {
                        "На этом телефоне откройте «Настройки → Приложения → Автозапуск» " +
                            "и включите Мелисса ВЧС. Разрешите фоновую активность в разделе " +
                            "батареи приложения. Закрепите карточку Melissa в недавних " +
                            "приложениях через «Блокир.»."
                    } else {
                        "Если телефон дополнительно ограничивает приложения, разрешите " +
                            "Melissa автозапуск и фоновую работу в настройках производителя."
                    },
                )
                // This dialog reads no status for autostart settings, so this button always stays
                // enabled, unlike the battery one.
                OutlinedButton(
                    onClick = {
                        BackgroundVpnPermissions.open(
                            context,
                            BackgroundVpnPermissions.autoStartSettings(context),
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("На устройстве") }
                // Offered on every device as a fallback into the app's own system settings page.
                TextButton(
                    onClick = {
                        BackgroundVpnPermissions.open(
                            context,
                            BackgroundVpnPermissions.appSettings(context),
                        )
                    },
                ) { Text("Открыть настройки приложения") }
                // The resume re-check above is what makes the battery button reflect changes made
                // before the user comes back here.
                Text(
                    "Вернитесь сюда и нажмите «Продолжить». Настройки можно изменить позже. Отключить ВЧС можно кнопкой в приложении или шторке.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
    )
}
