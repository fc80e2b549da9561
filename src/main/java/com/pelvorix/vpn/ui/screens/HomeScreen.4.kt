package com.pelvorix.vpn.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

// Labelled column with an outlined button that opens a dropdown of route options.
@Composable
private fun RouteChoice(
    label: String,
    selected: String,
    values: List<Pair<String, String>>,
    enabled: Boolean,
    onSelect: (String) -> Unit,
) {
    val expanded = remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, style = MaterialTheme.typography.labelSmall, color = settingsMuted)
        Box {
            // Disabled while values is empty, so an empty dropdown can never open.
            OutlinedButton(
                onClick = { expanded.value = true },
                enabled = enabled && values.isNotEmpty(),
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("route-choice-$label"),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = settingsInk,
                    disabledContentColor = settingsMuted.copy(alpha = 0.7f),
                ),
                border = BorderStroke(1.dp, settingsMuted.copy(alpha = 0.22f)),
                contentPadding = PaddingValues(horizontal = 15.dp, vertical = 14.dp),
            ) {
                // Shows the display text of the pair whose key equals selected. If no pair
                // matches, including when values is empty, the placeholder is shown instead.
                Text(
                    text = values.firstOrNull { it.first == selected }?.second
                        ?: "Получаем подключения",
                    modifier = Modifier.weight(1f),
                )
                Text("⌄")
            }
            DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
                // onSelect receives the key, not the display text. The menu closes after each
                // pick. Test tags combine label and key, so repeated keys produce duplicate tags.
                values.forEach { (value, text) ->
                    DropdownMenuItem(
                        text = { Text(text) },
                        onClick = {
                            onSelect(value)
                            expanded.value = false
                        },
                        modifier = Modifier.testTag("route-option-$label-$value"),
                    )
                }
            }
        }
    }
}
