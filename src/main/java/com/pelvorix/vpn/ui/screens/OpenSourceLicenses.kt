/*
 * Shows a bottom sheet that lists bundled third-party components and, when one is tapped, shows
 * its license text read from the app's assets. The single `selected` state switches the sheet
 * between the list and the text view. `produceState` is keyed on that selection and loads the
 * chosen asset files off the main thread. The header's back action moves from the text view back
 * to the list, or closes the sheet when the list is showing.
 */
package com.pelvorix.vpn.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException

/**
 * Each entry pairs a title with file names under `licenses/` in assets, read in list order. For
 * example, AnyTLS shows `anytls.txt`, then a blank line, then `GPL-3.0.txt`. Several entries share
 * `GPL-3.0.txt`, and it is read again for each one.
 */
private val componentLicenses = listOf(
    ComponentLicense("AnyTLS — GPL-3.0-or-later", listOf("anytls.txt", "GPL-3.0.txt")),
    ComponentLicense("Mieru — GPL-3.0", listOf("GPL-3.0.txt")),
    ComponentLicense("sing — GPL-3.0-or-later", listOf("sing.txt", "GPL-3.0.txt")),
    ComponentLicense("AmneziaWG — Apache-2.0", listOf("amneziawg-android-Apache-2.0.txt")),
    ComponentLicense("amneziawg-go — MIT", listOf("amneziawg-go-netstack-MIT.txt")),
    ComponentLicense("libXray — MIT", listOf("libxray-MIT.txt")),
    ComponentLicense("Xray-core — MPL-2.0", listOf("xray-core-MPL-2.0.txt")),
    ComponentLicense("gVisor — Apache-2.0", listOf("gvisor-netstack-Apache-2.0.txt")),
    ComponentLicense("Go x/net — BSD", listOf("go-x-netstack-BSD.txt")),
    ComponentLicense("Сведения о компонентах", listOf("THIRD-PARTY-NOTICES.txt")),
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OpenSourceLicensesSheet(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Null means the list view, and any non-null value means that component's text view.
    var selected by remember { mutableStateOf<ComponentLicense?>(null) }
    // `selected` is a delegated property, so Kotlin cannot smart-cast it. This plain local allows
    // `component.files` after the null check and gives `produceState` and `key` one fixed value
    // per composition.
    val component = selected
    // When `component` changes, the running loader coroutine is cancelled and a new one starts.
    val licenseText by produceState<String?>(initialValue = null, component) {
        // Clearing first makes the placeholder appear instead of the previous component's text
        // while the new files load.
        value = null
        if (component != null) {
            value = withContext(Dispatchers.IO) {
                try {
                    // An `IOException` from any one file replaces the whole result with the error
                    // message, so no partial text is shown. `use` closes each reader after it is
                    // read.
                    component.files.joinToString(separator = "\n\n") { fileName ->
                        context.assets.open("licenses/$fileName").bufferedReader().use { it.readText() }
                    }
                } catch (_: IOException) {
                    "Не удалось открыть текст лицензии. Попробуйте открыть этот раздел ещё раз."
                }
            }
        }
    }

    PremiumSettingsTheme {
        ModalBottomSheet(
            onDismissRequest = onDismiss,
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = settingsBackground,
            contentColor = settingsInk,
        ) {
            // Keyed by the selection so the scroll position resets when switching views
            key(component) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 20.dp)
                        .padding(bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The same header serves both views. Its title falls back to the list heading
                    // when nothing is selected.
                    SettingsHeader(
                        title = component?.title ?: "Открытые компоненты",
                        onBack = { if (component == null) onDismiss() else selected = null },
                        testTag = "open-source-close",
                    )
                    if (component == null) {
                        Text(
                            text = "Лицензии и уведомления библиотек, используемых для подключения.",
                            color = settingsMuted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // A tap only sets `selected`, which starts the recomposition, resets the
                        // scroll position through `key`, and starts the asset load.
                        componentLicenses.forEach { item ->
                            SettingsActionRow(
                                title = item.title,
                                actionText = "Открыть текст",
                                icon = Icons.Outlined.Description,
                                onClick = { selected = item },
                            )
                        }
                    } else {
                        // The user can select and copy the license text.
                        SelectionContainer {
                            // `licenseText` is null while loading, and the loading placeholder is
                            // shown until the text arrives.
                            Text(
                                text = licenseText ?: "Открываем лицензию…",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        }
    }
}
