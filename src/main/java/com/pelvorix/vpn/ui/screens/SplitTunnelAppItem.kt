/*
 * Renders one row of a lazy list of routing apps, with a checkbox, the app label and its package
 * name. The row takes the app at the given index and marks it checked when its package is in the
 * selected set. A click on the row runs a SplitTunnelEditorToggleAction. That action writes the
 * new selection into the excluded or included state, depending on the policy mode.
 */
package com.pelvorix.vpn.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.pelvorix.vpn.routing.SplitTunnelPolicy

class SplitTunnelAppItem(
    private val items: List<RoutingApp>,
    private val selected: Set<String>,
    private val editable: Boolean,
    private val policy: SplitTunnelPolicy,
    private val excludedState: MutableState<List<String>>,
    private val includedState: MutableState<List<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val app = items[index]
        // Selection is matched by package name only, so two entries with the same package show the
        // same check state.
        val checked = app.packageName in selected
        // Unavailable apps stay clickable only while still selected, so they can be removed.
        val enabled = editable && (app.available || checked)
        // Keyed on every input so the action is rebuilt when the selection changes; a cached
        // action would keep an old selected set and drop toggles made since.
        val onToggle = remember(checked, selected, app, policy, excludedState, includedState) {
            SplitTunnelEditorToggleAction(
                checked = checked,
                selected = selected,
                app = app,
                policy = policy,
                excludedState = excludedState,
                includedState = includedState,
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("split-app-${app.packageName}")
                .clickable(
                    enabled = enabled,
                    onClick = onToggle,
                )
                .padding(vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null onCheckedChange makes the checkbox display-only, so the row's clickable is
            // the single place a tap toggles the app.
            Checkbox(
                checked = checked,
                onCheckedChange = null,
                enabled = enabled,
            )
            // weight(1f) gives the text column all the width the checkbox leaves.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = app.label,
                    color = if (app.available) settingsInk else settingsMuted,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    text = app.packageName + if (app.available) "" else " · недоступно",
                    color = settingsMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
