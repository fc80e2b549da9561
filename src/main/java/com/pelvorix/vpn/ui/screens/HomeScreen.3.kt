package com.pelvorix.vpn.ui.screens

import android.content.SharedPreferences
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pelvorix.vpn.data.model.ServerConfig
import com.pelvorix.vpn.mesh.DirectCatalogue
import com.pelvorix.vpn.mesh.DirectNode
import com.pelvorix.vpn.mesh.MeshMode
import com.pelvorix.vpn.mesh.MeshPair
import com.pelvorix.vpn.mesh.PublicCatalogueSnapshot

// Route settings section: offers the server, entry, exit and relay choices according
// to the mesh mode. Manual picks of entry, exit or relay are remembered in preferences.
@Composable
private fun RouteSettingsSection(
    mode: MeshMode,
    snapshot: PublicCatalogueSnapshot?,
    configs: List<ServerConfig>,
    connected: Boolean,
    access: ClientAccessState,
    entrySelected: String,
    entryOptions: List<Pair<String, MeshPair>>,
    preferences: SharedPreferences,
    exitSelected: String,
    exitOptions: List<Pair<String, MeshPair>>,
    relaySelected: String,
    relayOptions: List<Pair<String, MeshPair>>,
    serverChoice: MutableState<String>,
    entryChoice: MutableState<String>,
    exitChoice: MutableState<String>,
    relayChoice: MutableState<String>,
) {
    if (mode == MeshMode.STANDARD) {
        // Catalogue nodes win whenever a snapshot exists, even one with no nodes. Otherwise
        // configs are mapped, those without a node are dropped, and the first of each id is kept.
        val standardNodes = snapshot?.nodes?.map { DirectNode(it.id, it.name) }
            ?: configs.mapNotNull(DirectCatalogue::node).distinctBy { it.id }
        RouteChoice(
            title = "Сервер",
            selected = serverChoiceValue(serverChoice),
            options = listOf("auto" to "Автоматически") + standardNodes.map { it.id to it.name },
            enabled = !connected && !access.busy,
            onSelect = remember {
                { value: String ->
                    setServerChoice(serverChoice, value)
                }
            },
        )
    } else {
        // Several pairs can share one entry, so each entry is listed once, named after its first
        // pair.
        RouteChoice(
            title = "Вход",
            selected = entrySelected,
            options = entryOptions.distinctBy { it.second.entry }.map { it.second.entry to it.second.entryName },
            enabled = !connected && !access.busy,
            onSelect = remember(preferences) {
                { value ->
                    setEntryChoice(entryChoice, value)
                    // Entry, exit and relay picks all set this same flag, and nothing here clears
                    // it.
                    preferences.edit().putBoolean("routeManualSelection", true).apply()
                }
            },
        )
        RouteChoice(
            title = "Выход",
            selected = exitSelected,
            options = exitOptions.map { it.second.exit to it.second.exitName },
            enabled = !connected && !access.busy,
            onSelect = remember(preferences) {
                { value ->
                    setExitChoice(exitChoice, value)
                    preferences.edit().putBoolean("routeManualSelection", true).apply()
                }
            },
        )
    }

    if (mode == MeshMode.HIDDEN) {
        // This is shown in addition to entry and exit. Pairs without a relay are skipped, and a
        // missing relay name falls back to its id.
        RouteChoice(
            title = "Промежуточный узел",
            selected = relaySelected,
            options = relayOptions.mapNotNull { (_, pair) ->
                pair.relay?.let { relay -> relay to (pair.relayName ?: relay) }
            },
            enabled = !connected && !access.busy,
            onSelect = remember(preferences) {
                { value ->
                    setRelayChoice(relayChoice, value)
                    preferences.edit().putBoolean("routeManualSelection", true).apply()
                }
            },
        )
    }

    // Every choice is disabled while connected, and this note tells the user why.
    if (connected) {
        Text(
            text = "Выбор маршрута доступен после отключения ВЧС.",
            color = settingsMuted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

// Closes the dialog first, then runs the action.
private fun (() -> Unit).closeDialogThen(dialog: MutableState<Boolean>) {
    // The flag is cleared before the action runs, so an action that sets it true again leaves the
    // dialog open.
    setDialogFlag(dialog, false)
    this()
}
