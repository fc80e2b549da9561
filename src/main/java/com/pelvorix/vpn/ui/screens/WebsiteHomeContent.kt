/*
 * Draws the home screen purely from the state and callbacks its caller passes in, keeping only
 * three pieces of local state: whether the website dialog is open, a holder for the created globe
 * view, and the globe geometry loaded in the background. Every user action is reported back
 * through a callback instead of changing shared state here. The globe is an Android view fed
 * through AndroidView, and its settings are pushed again each time the values it reads change.
 * WebsiteToolButton wraps each top-bar action in a plain tooltip with a test tag.
 */
package com.pelvorix.vpn.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.TooltipScope
import androidx.compose.material3.Typography
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.pelvorix.vpn.core.VpnStatus
import com.pelvorix.vpn.data.model.ProtocolType
import com.pelvorix.vpn.mesh.MeshMode

/**
 * R has no font class, so the website's typography is Material's default type scale.
 */
fun websiteTypography(): Typography = Typography()

// The website-style home: tool buttons, the globe with the route, the status, the protocol
// channels, the mode dial with the power button, and the ready reserves.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun WebsiteHomeContent(
    status: VpnStatus,
    routeNodes: List<String>,
    routeName: String?,
    connected: Boolean,
    active: Boolean,
    switching: Boolean,
    displayedMode: MeshMode,
    issuedProtocols: List<ProtocolType>,
    chosenProtocol: ProtocolType?,
    canChangeMode: Boolean,
    modeEnabled: (MeshMode) -> Boolean,
    onModeSelect: (MeshMode) -> Unit,
    onProtocolSelect: (ProtocolType?) -> Unit,
    powerEnabled: Boolean,
    onPower: () -> Unit,
    canSwitchNext: Boolean,
    onSwitchServer: () -> Unit,
    openSettings: () -> Unit,
    onSplitTunnel: () -> Unit,
    hasError: Boolean,
    statusText: String,
    updateLabel: String?,
    openUpdate: () -> Unit,
    openReserveSettings: () -> Unit,
    reserveCount: Int,
    reserveRoutes: List<List<String>>,
    reserveLabels: List<String>,
) {
    val context = LocalContext.current
    // texts supplies the icon, tooltip and label composables used throughout this screen.
    val texts = ComposableSingletonsWebsiteHomeContentKt
    var websiteDialog by remember { mutableStateOf(false) }
    // The share button only sets this flag; the dialog's dismiss callback clears it, so it stays
    // on screen until dismissed.
    if (websiteDialog) MelissaWebsiteDialog(context) { websiteDialog = false }
    // Filled by the AndroidView factory below, so it is null until the globe view has been
    // created.
    val globe = remember { mutableStateOf<WebsiteGlobeView?>(null) }
    // Starts as an empty list, so the globe first draws without geometry; keyed on context, the
    // load reruns only if the context changes.
    val geometry by produceState(emptyList<List<GlobeVector>>(), context) {
        value = WebsiteGlobeGeometry.load(context)
    }
    // Keyed on Unit, this effect starts once when the screen enters composition, and its disposal
    // runs when the screen leaves; it receives the same holder the factory fills.
    DisposableEffect(Unit) { GlobeSceneDisposable(globe) }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(openSettings, Modifier.testTag("website-settings"), content = texts.settingsIcon)
            Spacer(Modifier.weight(1f))
            // The update action shows only while UpdateFeatures offers a label for it.
            if (updateLabel != null) {
                WebsiteToolButton(texts.updateTooltip, openUpdate, "website-update", texts.updateIcon)
            }
            WebsiteToolButton(texts.splitTunnelTooltip, onSplitTunnel, "website-split-tunnel", texts.splitTunnelIcon)
            WebsiteToolButton(texts.shareTooltip, { websiteDialog = true }, "website-share", texts.shareIcon)
        }
        // The details of the error are in the settings sheet.
        if (hasError) TextButton(openSettings, content = texts.attentionText)
        AndroidView(
            factory = { WebsiteGlobeView(it).also { view -> globe.value = view; view.sceneActive = true } },
            modifier = Modifier.fillMaxWidth().aspectRatio(1.2f),
            update = { view ->
                view.setGeometry(geometry)
                view.setRoute(routeNodes)
                view.setReserveRoutes(reserveRoutes)
                view.connected = connected
            },
        )
        // Uses the accent of the displayed mode only while connected; any other state falls back
        // to MeshGold.
        Text(statusText, style = MaterialTheme.typography.titleLarge, color = if (connected) modeAccent(displayedMode) else MeshGold)
        routeName?.let { Text(it, color = WebsiteMuted, fontSize = 13.sp) }
        // The live protocol is passed only while connected; otherwise null is passed, and the
        // chosen protocol is still sent separately.
        ProtocolTestPanel(issuedProtocols, if (connected) status.protocol else null, chosenProtocol, canChangeMode, onProtocolSelect)
        ModeDial(
            displayedMode,
            connected,
            switching,
            canSwitchNext,
            onSwitchServer,
            powerEnabled,
            if (active) "Выключить" else "Включить",
            if (active) "Выключить ВЧС" else "Включить ВЧС",
            modeEnabled,
            onModeSelect,
            onPower,
        )
        TextButton(openReserveSettings, Modifier.testTag("website-reserves")) {
            Text("Резервы: $reserveCount", color = WebsiteMuted)
        }
        // Each reserve label takes its own line; an empty list adds nothing below the reserves
        // button.
        reserveLabels.forEach { Text(it, color = WebsiteMuted, fontSize = 12.sp) }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun WebsiteToolButton(
    tooltip: @Composable TooltipScope.() -> Unit,
    onClick: () -> Unit,
    tag: String,
    icon: @Composable () -> Unit,
) {
    // The tooltip state is remembered per button, so each tool button shows and hides its own
    // tooltip independently.
    TooltipBox(TooltipDefaults.rememberPlainTooltipPositionProvider(), tooltip, rememberTooltipState()) {
        IconButton(onClick, Modifier.testTag(tag), content = icon)
    }
}
