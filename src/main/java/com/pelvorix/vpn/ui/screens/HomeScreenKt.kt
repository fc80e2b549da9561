package com.pelvorix.vpn.ui.screens

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelvorix.vpn.data.model.ServerConfig
import com.pelvorix.vpn.mesh.DirectCatalogue
import com.pelvorix.vpn.mesh.DirectNode
import com.pelvorix.vpn.mesh.MeshMode
import com.pelvorix.vpn.mesh.MeshPair
import com.pelvorix.vpn.mesh.MeshPairCatalogue
import com.pelvorix.vpn.mesh.PublicCatalogueSnapshot

// Small state readers and writers used by the home screen and the handlers for
// mode changes, route selection and the public catalogue sheet.

private fun selectedModeName(
    state: MutableState<String>
) = state.value

private fun selectedNodeId(
    state: MutableState<String?>
) = state.value

private fun selectedEntry(
    state: MutableState<String>
) = state.value

private fun selectedExit(
    state: MutableState<String>
) = state.value

private fun selectedRelay(
    state: MutableState<String?>
) = state.value

private fun activeMeshMode(
    state: MutableState<MeshMode>
) = state.value

private fun isFirstToggleOn(
    state: MutableState<Boolean>
) = state.value

private fun setFirstToggle(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun isSecondToggleOn(
    state: MutableState<Boolean>
) = state.value

private fun setSecondToggle(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun isThirdToggleOn(
    state: MutableState<Boolean>
) = state.value

private fun setThirdToggle(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun isFourthToggleOn(
    state: MutableState<Boolean>
) = state.value

private fun setFourthToggle(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun isFifthToggleOn(
    state: MutableState<Boolean>
) = state.value

private fun setFifthToggle(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun isCatalogueSheetShown(
    state: MutableState<Boolean>
) = state.value

private fun setCatalogueSheetShown(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun intValueOf(
    state: MutableIntState
) = state.intValue

private fun selectMode(
    pairs: List<Pair<ServerConfig, MeshPair>>,
    context: Context,
    catalogueAccessges: Boolean,
    snapshot: DirectNode?,
    associatedPair: MeshPair?,
    serverConfigs: List<ServerConfig>,
    sharedPreferences: SharedPreferences,
    onDirectConnect: (String) -> Unit,
    onDirectRouteSelect: (String) -> Unit,
    routeServerId: MutableState<String>,
    activeMode: MutableState<MeshMode>,
    mode: MeshMode
) {
    // STANDARD mode stays selectable even without pairs
    if (mode != MeshMode.STANDARD && pairs.isEmpty()) {
        // Non-standard modes need at least one pair; with none, nothing is changed and only this
        // message is shown.
        Toast.makeText(
            context,
            "Дополнительные маршруты загружаются после подключения. Пока доступен прямой режим.",
            Toast.LENGTH_LONG
        ).show()
        return
    }
    if (catalogueAccessges) {
        // The snapshot node id wins over the associated pair's entry; both may be null, and then
        // only a pair or node matching null can be chosen.
        val target = snapshot?.id ?: associatedPair?.entry
        if (mode == MeshMode.STANDARD) {
            // With no direct node for the target, return before touching any state, so the mode,
            // the shown name and the saved preference stay unchanged.
            val direct = DirectCatalogue.select(serverConfigs, target) ?: return
            // The mode is set in memory and saved under "mode" before the connect callback runs,
            // so the callback sees the new mode.
            activeMode.value = mode
            routeServerId.value = mode.name
            sharedPreferences.edit().putString("mode", mode.name).apply()
            onDirectConnect(direct.id)
        } else {
            // HIDDEN mode uses relayed pairs, the other modes pairs without a relay
            val modePairs = pairs.filter {
                // Parsed as (relay != null) == (mode == HIDDEN): HIDDEN keeps only relayed pairs,
                // every other mode keeps only pairs with a null relay.
                it.second.relay != null == (mode == MeshMode.HIDDEN)
            }
            val matched = modePairs.firstOrNull {
                // The exit must also match only when an associated pair exists; otherwise the
                // first pair with the right entry is taken.
                it.second.entry == target &&
                    (associatedPair == null || it.second.exit == associatedPair.exit)
            }
            // No matching pair leaves everything unchanged and shows no message, unlike the
            // empty-pairs case above.
            val selected = matched ?: return
            activeMode.value = mode
            routeServerId.value = mode.name
            sharedPreferences.edit().putString("mode", mode.name).apply()
            onDirectRouteSelect(selected.first.id)
        }
    } else {
        // Otherwise only the shown mode name changes
        routeServerId.value = mode.name
    }
}

private fun handleConnect(
    manual: Boolean,
    onManualConnect: (String) -> Unit,
    pairs: Pair<ServerConfig, MeshPair>?,
    catalogueAccessges: Boolean,
    onDirectAutoRouteSelect: () -> Unit,
    isServiceActive: Boolean,
    onRouteSelect: (String?) -> Unit,
    mode: MeshMode,
    directNode: ServerConfig?,
    displayPair: Pair<ServerConfig, MeshPair>?,
    routeServerId: MutableState<String?>,
    onDirectConnect: (String) -> Unit,
    onDirectRouteSelect: (String) -> Unit
) {
    if (manual) {
        // Manual connect requires a non-null pair; null throws here.
        onManualConnect(pairs!!.first.id)
    } else {
        if (catalogueAccessges) {
            onDirectAutoRouteSelect()
        } else {
            if (!isServiceActive) {
                // "auto" means no fixed node
                val currentId = selectedNodeId(routeServerId)
                // The "auto" marker is passed on as null, meaning no fixed node.
                onRouteSelect(currentId?.takeIf { it != "auto" })
            } else {
                if (mode == MeshMode.STANDARD) {
                    // With no direct node, or below no display pair, the call does nothing.
                    val nodeId = directNode
                    if (nodeId != null) {
                        onDirectConnect(nodeId.id)
                    }
                } else {
                    val configId = displayPair
                    if (configId != null) {
                        onDirectRouteSelect(configId.first.id)
                    }
                }
            }
        }
    }
}

private fun selectRoute(
    z: Boolean,
    preferences: SharedPreferences,
    onDirectAutoRouteSelect: () -> Unit,
    config: ServerConfig?,
    routeServerId: MutableState<String?>,
    mode: MeshMode,
    entryState: MutableState<String>,
    exitState: MutableState<String>,
    relayState: MutableState<String?>,
) {
    if (z) {
        // The "auto" marker is stored and the manual flag is cleared before automatic selection
        // runs.
        routeServerId.value = "auto"
        preferences.edit().putBoolean("routeManualSelection", false).apply()
        onDirectAutoRouteSelect()
    } else {
        if (config != null) {
            if (mode == MeshMode.STANDARD) {
                val node = DirectCatalogue.node(config)
                // A config without a direct node falls back to "auto"; the manual-selection flag
                // is not written in this branch.
                routeServerId.value = node?.id ?: "auto"
            } else {
                val pair = MeshPairCatalogue.pair(config)
                if (pair != null) {
                    entryState.value = pair.entry
                    exitState.value = pair.exit
                    relayState.value = pair.relay
                    // The manual flag is set only when the config maps to a pair, after entry,
                    // exit and relay have all been updated.
                    preferences.edit().putBoolean("routeManualSelection", true).apply()
                }
            }
        }
    }
}

@Composable
private fun ColumnScope.PublicCatalogueSheet(
    configs: List<com.pelvorix.vpn.data.model.ServerConfig>,
    snapshot: PublicCatalogueSnapshot,
    onStandardPick: MutableState<Boolean>,
    catalogueAccessges: Boolean,
    selectionSnapshot: ClientAccessState,
    routeServerId: MutableState<String?>,
    activeMode: MutableState<String>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        SettingsHeader(
            "Серверы Мелиссы",
            remember { { onStandardPick.value = false } },
            "public-catalogue-close"
        )
        Text(
            "Каталог доступен без интернета. Доступ к выбранному серверу активируется при подключении.",
            color = settingsMuted,
            style = MaterialTheme.typography.bodySmall
        )
        // Ids of configs that resolve to a direct node; a catalogue node counts as received only
        // if its id is in this set.
        val received = configs.mapNotNull(DirectCatalogue::node).map(DirectNode::id).toSet()
        snapshot.nodes.forEach { node ->
            SettingsActionRow(
                node.name,
                if (node.id in received) "Персональный доступ получен" else "Требуется активация",
                Icons.Outlined.SwapHoriz,
                enabled = !catalogueAccessges && !selectionSnapshot.busy,
                onClick = remember(node) {
                    {
                        routeServerId.value = node.id
                        activeMode.value = "STANDARD"
                        // Picking a node selects it, switches to STANDARD and closes the sheet.
                        onStandardPick.value = false
                    }
                }
            )
        }
    }
}
