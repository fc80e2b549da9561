/*
 * Shows a modal bottom sheet where the user picks 0, 1 or 2 reserve channels and sees how many
 * reserves are ready. The caller owns the chosen count. Tapping an unselected option only reports
 * it through onSelect, and the highlight moves once the caller passes a new selectedCount.
 * VpnStatus drives the status card: whether the engine counts as active, the ready and requested
 * reserve figures, and whether the pick differs from what the current connection requested. Drag,
 * scrim tap and the Done button all close the sheet through onDismiss.
 */
package com.pelvorix.vpn.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.pelvorix.vpn.core.VpnState
import com.pelvorix.vpn.core.VpnStatus

/**
 * readyRouteLabels defaults to empty, so no per-reserve route lines appear unless the caller
 * passes labels. selectedCount may be out of range because it is clamped before use.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ReserveSettingsSheet(
    selectedCount: Int,
    onSelect: (Int) -> Unit,
    status: VpnStatus,
    readyRouteLabels: List<String> = emptyList(),
    onDismiss: () -> Unit,
) {
    PremiumSettingsTheme {
        // Skipping the partial state opens the sheet straight to full height, with no half-height
        // stop.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

        // Clamping keeps exactly one option highlighted for any input: 5 becomes 2 and -1 becomes
        // 0.
        val positiveCount = selectedCount.coerceIn(0, 2)

        // Ready reserves are capped by the requested count, which is itself clamped to 0..2. For
        // example, 3 ready with 1 requested shows 1, and a request of 0 forces 0 whatever
        // readyReserves holds.
        val readyReserves = status.readyReserves.coerceIn(0, status.requestedReserves.coerceIn(0, 2))

        // The engine counts as running while the guard is active, while a disconnect is still
        // required, or in the connecting, connected or disconnecting states. Every other state
        // hides the route lines and the staged note.
        val engineActive =
            status.guardActive ||
                status.disconnectRequired ||
                status.state in setOf(
                    VpnState.CONNECTING,
                    VpnState.CONNECTED,
                    VpnState.DISCONNECTING,
                )

        // A new count chosen while the engine runs only takes effect on the next connection.
        val staged =
            engineActive &&
                positiveCount != status.requestedReserves.coerceIn(0, 2)

        // The order of branches matters. An idle engine is reported first, so a stale requested
        // count is never shown while disconnected. Otherwise a request of 0 gets the "off"
        // message, and with 1 ready of 2 requested the text reads "Готово резервов: 1 из 2".
        val statusMessage = when {
            !engineActive ->
                "Резервы подготовятся после подключения ВЧС."

            status.requestedReserves.coerceIn(0, 2) == 0 ->
                "Сейчас резервные каналы выключены."

            else ->
                "Готово резервов: $readyReserves из ${status.requestedReserves.coerceIn(0, 2)}"
        }

        // onDismissRequest only reports the drag-down or scrim tap. The caller must stop composing
        // this sheet to actually remove it.
        ModalBottomSheet(
            onDismissRequest = onDismiss,
            sheetState = sheetState,
            containerColor = settingsBackground,
            contentColor = settingsInk,
            dragHandle = { BottomSheetDefaults.DragHandle() },
            modifier = Modifier.testTag("reserve-settings-sheet"),
        ) {
            // Vertical scrolling keeps the Done button reachable when the sheet content is taller
            // than the screen.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 22.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                Text(
                    text = "Резервные каналы",
                    style = MaterialTheme.typography.headlineSmall,
                    color = settingsInk,
                )

                Text(
                    text =
                        "Резервы заранее подключаются и проверяются. При отказе основного используется готовый канал.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = settingsMuted,
                )

                // selectableGroup marks the three rows as one radio group for accessibility
                // services, so they are announced as mutually exclusive choices.
                Column(
                    modifier = Modifier.fillMaxWidth().selectableGroup(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each triple holds the count passed to onSelect, the row title and its
                    // one-line detail.
                    listOf(
                        Triple(0, "0 — выключены", "Только основной канал."),
                        Triple(1, "1 — один", "Один резервный канал."),
                        Triple(2, "2 — два", "Два резервных канала."),
                    ).forEach { (count, title, detail) ->
                        val selected = positiveCount == count

                        // The selected row gets a faint gold fill and a stronger gold border.
                        // Unselected rows keep the plain surface with the theme outline.
                        Surface(
                            shape = RoundedCornerShape(18.dp),
                            color = if (selected) settingsGold.copy(alpha = 0.10f) else settingsSurface,
                            border = BorderStroke(
                                width = 1.dp,
                                color = if (selected) {
                                    settingsGold.copy(alpha = 0.65f)
                                } else {
                                    MaterialTheme.colorScheme.outline.copy(alpha = 0.65f)
                                },
                            ),
                        ) {
                            // The whole row is the tap target. Tapping the already selected row
                            // does nothing, so onSelect fires only for an actual change. Merged
                            // semantics make a screen reader read title, detail and the selected
                            // or unselected state as one node.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 64.dp)
                                    .testTag("reserve-count-$count")
                                    .selectable(
                                        selected = selected,
                                        role = Role.RadioButton,
                                        onClick = {
                                            if (!selected) onSelect(count)
                                        },
                                    )
                                    .semantics(mergeDescendants = true) {
                                        contentDescription = "$title. $detail"
                                        stateDescription = if (selected) "Выбрано" else "Не выбрано"
                                    }
                                    .padding(horizontal = 12.dp, vertical = 10.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // A null onClick leaves the radio as a visual indicator only, so a
                                // tap is handled once by the row's selectable rather than twice.
                                RadioButton(
                                    selected = selected,
                                    onClick = null,
                                )

                                Column(
                                    modifier = Modifier.weight(1f),
                                    verticalArrangement = Arrangement.spacedBy(3.dp),
                                ) {
                                    Text(
                                        text = title,
                                        style = MaterialTheme.typography.bodyLarge,
                                        color = settingsInk,
                                        fontWeight = FontWeight.Medium,
                                    )

                                    Text(
                                        text = detail,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = settingsMuted,
                                    )
                                }
                            }
                        }
                    }
                }

                Surface(
                    shape = RoundedCornerShape(18.dp),
                    color = settingsSurface,
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The message turns cyan whenever at least one reserve is ready, even in
                        // the branch that says reserves are not yet prepared.
                        Text(
                            text = statusMessage,
                            style = MaterialTheme.typography.bodyMedium,
                            color = if (readyReserves > 0) settingsCyan else settingsMuted,
                            modifier = Modifier
                                .testTag("reserve-current-status")
                                .semantics {
                                    contentDescription = statusMessage
                                },
                        )

                        if (engineActive) {
                            // Route lines are limited to the ready count, and fewer labels simply
                            // produce fewer lines. With 2 ready and labels [a, b, c], the lines
                            // are "Резерв 1: a" and "Резерв 2: b", tagged reserve-ready-route-0
                            // and -1.
                            readyRouteLabels.take(readyReserves).forEachIndexed { index, label ->
                                val line = "Резерв ${index + 1}: $label"

                                Text(
                                    text = line,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = settingsCyan,
                                    modifier = Modifier
                                        .testTag("reserve-ready-route-$index")
                                        .semantics {
                                            contentDescription = line
                                        },
                                )
                            }
                        }

                        // The note appears only while the engine is active and the highlighted
                        // count differs from the count the running connection requested.
                        if (staged) {
                            Text(
                                text = "Применится при следующем подключении",
                                style = MaterialTheme.typography.bodySmall,
                                color = settingsGold,
                                modifier = Modifier
                                    .testTag("reserve-next-connection")
                                    .semantics {
                                        contentDescription =
                                            "Применится при следующем подключении"
                                    },
                            )
                        }
                    }
                }

                // This static footer warns that more reserves cost memory and energy, and that the
                // external IP can change on a switch.
                Text(
                    text =
                        "Больше резервов расходует больше памяти и энергии. При переключении внешний IP может измениться.",
                    style = MaterialTheme.typography.bodySmall,
                    color = settingsMuted,
                )

                // Done commits nothing itself, because the choice was already reported through
                // onSelect. It simply closes the sheet through the same onDismiss as a swipe.
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .testTag("reserve-settings-done")
                        .semantics {
                            contentDescription = "Закрыть настройки резервных каналов"
                        },
                ) {
                    Text("Готово")
                }
            }
        }
    }
}
