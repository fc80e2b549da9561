package com.pelvorix.vpn.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.pelvorix.vpn.connection.ManualConnectionSelection
import com.pelvorix.vpn.core.VpnState
import com.pelvorix.vpn.core.VpnStatus
import com.pelvorix.vpn.data.model.ProtocolType
import com.pelvorix.vpn.data.model.ServerConfig
import com.pelvorix.vpn.mesh.DirectCatalogue
import com.pelvorix.vpn.mesh.MeshMode
import com.pelvorix.vpn.mesh.MeshPairCatalogue
import com.pelvorix.vpn.mesh.PublicCatalogueSnapshot
import com.pelvorix.vpn.update.UpdateFeatures

private val Gold = Color(0xFFF2B15A)

private val Muted = Color(0xFF9AA0B4)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    status: VpnStatus,
    servers: List<ServerConfig>,
    selectedId: String?,
    automaticId: String?,
    administrator: Boolean,
    onMode: (Boolean) -> Unit,
    onSelect: (String) -> Unit,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onMeshConnect: (String) -> Unit = {},
    onSetup: () -> Unit,
    onSwitch: () -> Unit,
    accessState: ClientAccessState = ClientAccessState(),
    onRefresh: () -> Unit = {},
    onCancelRefresh: () -> Unit = {},
    onSettings: (() -> Unit)? = null,
    meshAccessState: ClientAccessState = ClientAccessState(),
    onMeshRefresh: () -> Unit = {},
    onMeshUpgrade: (String) -> Unit = {},
    currentMeshEntry: String? = null,
    onDirectConnect: (String) -> Unit = {},
    selectedTestProtocol: String? = null,
    onProtocolSelect: (ProtocolType?) -> Unit = {},
    onPlans: (() -> Unit)? = null,
    onSplitTunnel: () -> Unit = {},
    publicCatalogue: PublicCatalogueSnapshot? = null,
    onActivate: (String) -> Unit = { onMeshRefresh() },
) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("mesh_choices", android.content.Context.MODE_PRIVATE) }
    // A stored mode is kept only if it still names a MeshMode entry; anything else, including a
    // missing key, falls back to STANDARD.
    val modeNameState = remember {
        mutableStateOf(
            prefs.getString("mode", "STANDARD")
                ?.takeIf { saved -> MeshMode.entries.any { it.name == saved } }
                ?: "STANDARD"
        )
    }
    var meshMode by modeNameState
    // A name that matches no entry is shown as MESH, not STANDARD. Both the restore above and
    // every assignment below use valid names, so this fallback should stay unreachable.
    val currentMeshMode = MeshMode.entries.firstOrNull { it.name == meshMode } ?: MeshMode.MESH
    // The stored direct node is used only after a manual pick. Otherwise the screen starts on
    // "auto", which is saved back with directManualSelection false.
    val directNodeState = remember { mutableStateOf(if (prefs.getBoolean("directManualSelection", false)) prefs.getString("directNode", "fra-1") else "auto") }
    val directNode by directNodeState
    val entryState = remember { mutableStateOf(prefs.getString("entry", "fra-1")) }
    val entry by entryState
    val exitState = remember { mutableStateOf(prefs.getString("exit", "lax-1")) }
    val exit by exitState
    val relayState = remember { mutableStateOf(prefs.getString("relay", "ihc-1")) }
    val relay by relayState
    val pendingModeState = remember { mutableStateOf<MeshMode?>(null) }
    var pendingMode by pendingModeState
    val settingsSheetState = remember { mutableStateOf(false) }
    var settingsSheet by settingsSheetState
    var updatesSheet by remember { mutableStateOf(false) }
    val updateFeatures = UpdateFeatures
    val (updateLabel, openUpdate) = updateFeatures.updateControl { updatesSheet = true }
    var reserveSheet by remember { mutableStateOf(false) }
    val diagnosticsSheetState = remember { mutableStateOf(false) }
    var diagnosticsSheet by diagnosticsSheetState
    val licensesSheetState = remember { mutableStateOf(false) }
    var licensesSheet by licensesSheetState
    val catalogueSheetState = remember { mutableStateOf(false) }
    var catalogueSheet by catalogueSheetState
    val connectionPrefs = remember(context) { context.getSharedPreferences("connection_preferences", Context.MODE_PRIVATE) }
    // Any stored reserve count is clamped to 0..2, with 1 as the default.
    val reserveCountState = remember { mutableIntStateOf(connectionPrefs.getInt("hot_reserve_count", 1).coerceIn(0, 2)) }
    var reserveCount by reserveCountState
    // The count is re-read from preferences so the reserve sheet opens on the stored value. The
    // settings sheet is closed first so the two sheets never show together.
    val openReserveSettings = {
        reserveCount = connectionPrefs.getInt("hot_reserve_count", 1).coerceIn(0, 2)
        settingsSheet = false
        reserveSheet = true
    }

    // The screen counts as active while the guard holds traffic or a disconnect is required, not
    // only in the three tunnel states.
    val active = status.disconnectRequired || status.guardActive ||
        status.state in listOf(VpnState.CONNECTED, VpnState.CONNECTING, VpnState.DISCONNECTING)
    val current = servers.firstOrNull { it.id == status.serverId }
    val currentPair = current?.let { MeshPairCatalogue.pair(it) }
    val currentDirect = current?.let { DirectCatalogue.node(it) }

    // Follow the mode of the running connection unless a mode change is pending.
    LaunchedEffect(active, status.serverId) {
        // While a mode change is pending, the running connection must not overwrite the user's new
        // choice. A pair with a relay means HIDDEN, and one without means MESH.
        if (pendingMode == null && active && currentPair != null) {
            meshMode = if (currentPair.relay != null) "HIDDEN" else "MESH"
        } else if (pendingMode == null && active && currentDirect != null) {
            meshMode = "STANDARD"
        }
    }

    val pairs = servers.mapNotNull { server -> MeshPairCatalogue.pair(server)?.let { server to it } }
    LaunchedEffect(servers) {
        // If the list has direct nodes but no mesh pairs, STANDARD is forced so the screen is not
        // left on a mode with no routes.
        if (servers.isNotEmpty() && pairs.isEmpty() && servers.any { DirectCatalogue.node(it) != null }) {
            meshMode = "STANDARD"
        }
    }

    // STANDARD shows no pairs, HIDDEN shows only pairs with a relay, and MESH shows only pairs
    // without one.
    val visiblePairs = pairs.filter {
        currentMeshMode != MeshMode.STANDARD && (it.second.relay != null) == (currentMeshMode == MeshMode.HIDDEN)
    }
    // A saved entry is kept only while some visible pair uses it. Otherwise the first visible
    // pair's entry is used, or null if none is visible. Exit and relay resolve the same way within
    // the chosen entry.
    val selectedEntry = entry?.takeIf { saved -> visiblePairs.any { it.second.entry == saved } }
        ?: visiblePairs.firstOrNull()?.second?.entry
    val entryPairs = visiblePairs.filter { it.second.entry == selectedEntry }
    val exitChoices = entryPairs.distinctBy { it.second.exit }
    val selectedExit = exit?.takeIf { saved -> exitChoices.any { it.second.exit == saved } }
        ?: exitChoices.firstOrNull()?.second?.exit
    val relayChoices = entryPairs
        .filter { it.second.entry == selectedEntry && it.second.exit == selectedExit }
        .distinctBy { it.second.relay }
    // A relay is chosen only in HIDDEN. In MESH it stays null, so the pair lookup below matches
    // only relay-less pairs.
    val selectedRelay = if (currentMeshMode == MeshMode.HIDDEN) {
        relay?.takeIf { saved -> relayChoices.any { it.second.relay == saved } }
            ?: relayChoices.firstOrNull()?.second?.relay
    } else {
        null
    }
    val selectedPair = entryPairs.firstOrNull {
        it.second.entry == selectedEntry && it.second.exit == selectedExit && it.second.relay == selectedRelay
    }
    // In "auto", the server named by automaticId is used when it is a direct node; otherwise
    // DirectCatalogue picks one. A manual node that has left the list gives null, so the screen is
    // not ready.
    val selectedDirect = if (directNode == "auto") {
        servers.firstOrNull { it.id == automaticId && DirectCatalogue.node(it) != null }
            ?: DirectCatalogue.select(servers, null)
    } else {
        servers.firstOrNull { DirectCatalogue.node(it)?.id == directNode }
    }
    val ready = if (currentMeshMode == MeshMode.STANDARD) selectedDirect != null else selectedPair != null

    // The raw saved strings are written, not the resolved selections. A choice hidden by the
    // current mode therefore survives and comes back when it is visible again.
    LaunchedEffect(meshMode, entry, exit, relay, directNode) {
        prefs.edit()
            .putString("mode", meshMode)
            .putString("directNode", directNode)
            .putBoolean("directManualSelection", directNode != "auto")
            .putString("entry", entry)
            .putString("exit", exit)
            .putString("relay", relay)
            .apply()
    }

    // Without a running server this yields MESH.
    val actualMode = when {
        currentDirect != null -> MeshMode.STANDARD
        currentPair?.relay != null -> MeshMode.HIDDEN
        else -> MeshMode.MESH
    }
    LaunchedEffect(status.serverId, status.internetReady, status.state, pendingMode) {
        // The pending mode clears when the tunnel stops, fails, or is up with internet in the
        // requested mode. && binds tighter than ||, so internetReady only gates the mode match.
        if (!active || status.state == VpnState.ERROR || status.internetReady && actualMode == pendingMode) {
            pendingMode = null
        }
    }

    // A pending mode keeps the screen out of the connected state, even while the old tunnel is
    // still up.
    val connected = status.state == VpnState.CONNECTED && status.internetReady && pendingMode == null
    val switching = pendingMode != null || status.state in listOf(VpnState.CONNECTING, VpnState.DISCONNECTING)
    // A switch target exists only when the tunnel is connected on a pair whose relay presence
    // disagrees with the chosen mode. entryPairs holds only pairs with selectedEntry, so a target
    // is found only when that equals the running entry. HIDDEN prefers the selected relay and
    // otherwise takes any relay.
    val modeSwitchTarget = if (
        connected && currentMeshMode != MeshMode.STANDARD && currentPair != null &&
        (currentPair.relay != null) != (currentMeshMode == MeshMode.HIDDEN)
    ) {
        entryPairs.firstOrNull {
            it.second.entry == currentPair.entry && it.second.exit == currentPair.exit &&
                (currentMeshMode == MeshMode.MESH || it.second.relay == selectedRelay)
        } ?: entryPairs.firstOrNull { it.second.entry == currentPair.entry && it.second.exit == currentPair.exit }
    } else {
        null
    }
    val canSwitchMode = modeSwitchTarget != null && !meshAccessState.busy

    val onModeSelect = { value: MeshMode ->
        selectMeshMode(
            pairs, context, active, currentDirect, currentPair, servers, prefs,
            onDirectConnect, onMeshUpgrade, modeNameState, pendingModeState, value,
        )
    }

    // While running with nothing pending, the running mode is shown instead of the chosen one.
    val displayedMode = if (active && pendingMode == null) actualMode else currentMeshMode
    val displayPair = if (active) currentPair else selectedPair?.second
    val displayDirect = when {
        active -> currentDirect
        currentMeshMode == MeshMode.STANDARD && selectedDirect != null -> DirectCatalogue.node(selectedDirect)
        else -> null
    }
    // A direct node takes precedence over a pair. Pair nodes run in entry, relay, exit order, and
    // a null relay is skipped.
    val routeNodes = if (displayDirect != null) {
        listOf(displayDirect.id)
    } else {
        displayPair?.let { listOfNotNull(it.entry, it.relay, it.exit) } ?: emptyList()
    }

    // At most readyReserves routes are shown, clamped to 0..2.
    val readyRoutes = status.readyReserveRoutes.take(status.readyReserves.coerceIn(0, 2))
    val reserveLabels = remember(readyRoutes, servers) {
        readyRoutes.map { route ->
            val server = servers.firstOrNull { it.id == route.serverId }
            // Each label uses the direct node name, then the pair names joined by arrows, then the
            // raw node ids. The route's protocol label follows the separator.
            val name = server?.let { DirectCatalogue.node(it) }?.name
                ?: server?.let { MeshPairCatalogue.pair(it) }
                    ?.let { listOfNotNull(it.entryName, it.relayName, it.exitName).joinToString(" \u2192 ") }
                ?: route.nodeIds.joinToString(" \u2192 ")
            "$name \u00b7 ${ManualConnectionSelection.label(route.protocol)}"
        }
    }
    val routeName = when {
        displayDirect != null -> displayDirect.name
        displayPair != null -> listOfNotNull(displayPair.entryName, displayPair.relayName, displayPair.exitName)
            .joinToString(" \u2192 ")
        else -> null
    }

    val protocolServer = when {
        active -> current
        currentMeshMode == MeshMode.STANDARD -> selectedDirect
        else -> selectedPair?.first
    }
    val issuedProtocols = protocolServer?.let { server ->
        ManualConnectionSelection.protocols.filter {
            ManualConnectionSelection.forProtocol(servers, server, it).isNotEmpty()
        }
    } ?: emptyList()
    val chosenProtocol = ManualConnectionSelection.protocols.firstOrNull { it.name == selectedTestProtocol }
    // Drop a test protocol that the chosen server no longer offers.
    LaunchedEffect(meshMode, protocolServer?.id, issuedProtocols) {
        // This runs only when idle, so the protocol of a running tunnel is never cleared here.
        if (!active && chosenProtocol != null && chosenProtocol !in issuedProtocols) {
            onProtocolSelect(null)
        }
    }

    val modeServers = if (currentMeshMode == MeshMode.STANDARD) {
        servers.filter { DirectCatalogue.node(it) != null }
    } else {
        entryPairs.map { it.first }
    }
    // Switching while connected needs at least one other server in the current mode.
    val canSwitchServer = connected && !switching && !meshAccessState.busy &&
        ManualConnectionSelection.otherServers(modeServers, current).isNotEmpty()

    // The first matching condition wins. The connection check outranks everything, and an
    // available mode switch outranks plain connected.
    val statusText = when {
        status.checkingConnection -> "\u041f\u0440\u043e\u0432\u0435\u0440\u044f\u0435\u043c \u0441\u0432\u044f\u0437\u044c"
        canSwitchMode -> "\u0421\u043c\u0435\u043d\u0438\u0442\u044c \u0440\u0435\u0436\u0438\u043c"
        connected -> "\u0412\u044b \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u044b"
        status.state == VpnState.DISCONNECTING -> "\u041e\u0442\u043a\u043b\u044e\u0447\u0430\u0435\u043c \u0412\u0427\u0421"
        switching -> "\u0418\u0449\u0435\u043c \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u044b\u0439 \u043f\u0443\u0442\u044c"
        status.guardActive -> "\u0422\u0440\u0430\u0444\u0438\u043a \u043f\u043e\u0434 \u0437\u0430\u0449\u0438\u0442\u043e\u0439"
        status.disconnectRequired -> "\u0417\u0430\u0449\u0438\u0442\u0430 \u043d\u0435 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0430"
        meshAccessState.busy && !ready -> "\u0410\u043a\u0442\u0438\u0432\u0438\u0440\u0443\u0435\u043c \u0434\u043e\u0441\u0442\u0443\u043f"
        !ready -> "\u0410\u043a\u0442\u0438\u0432\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435"
        else -> "\u0413\u043e\u0442\u043e\u0432 \u043a \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044e"
    }

    // A next server is offered only when idle. While active, switching goes through onSwitch
    // instead.
    val nextServer = if (!active) {
        ManualConnectionSelection.otherServers(
            modeServers,
            if (currentMeshMode == MeshMode.STANDARD) selectedDirect else selectedPair?.first,
        ).firstOrNull()
    } else {
        null
    }
    val canChangeMode = !switching && !meshAccessState.busy && (!active || connected)
    // A public catalogue lets the button be pressed even when no route is ready yet.
    val powerEnabled = vpnPowerButtonEnabled(
        status.state,
        active,
        meshAccessState.busy && !ready,
        ready || publicCatalogue != null,
    )
    val canSwitchNext = !switching && !meshAccessState.busy && (if (active) canSwitchServer else nextServer != null)
    val reserveRoutes = readyRoutes.map { it.nodeIds }
    val hasError = meshAccessState.error != null || status.error != null

    // While active, a mode can be picked only once connected and only if it differs from the
    // running mode.
    val modeEnabled = { value: MeshMode ->
        !switching && !meshAccessState.busy && (!active || connected && value != actualMode)
    }
    val onPower = {
        powerButtonClick(
            canSwitchMode, onMeshUpgrade, modeSwitchTarget, active, onDisconnect, ready, onActivate,
            currentMeshMode, selectedDirect, selectedPair, directNodeState, onDirectConnect, onMeshConnect,
        )
    }
    val onSwitchServer = {
        switchServerClick(
            active, prefs, onSwitch, nextServer, directNodeState, currentMeshMode, entryState, exitState, relayState,
        )
    }
    val openSettings = { settingsSheet = true }

    WebsiteHomeContent(
        status,
        routeNodes,
        routeName,
        connected,
        active,
        switching,
        displayedMode,
        issuedProtocols,
        chosenProtocol,
        canChangeMode,
        modeEnabled,
        onModeSelect,
        onProtocolSelect,
        powerEnabled,
        onPower,
        canSwitchNext,
        onSwitchServer,
        openSettings,
        onSplitTunnel,
        hasError,
        statusText,
        updateLabel,
        openUpdate,
        openReserveSettings,
        reserveCount,
        reserveRoutes,
        reserveLabels,
    )

    if (updatesSheet) {
        PremiumSettingsTheme {
            ModalBottomSheet(
                onDismissRequest = { updatesSheet = false },
                sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
                containerColor = SettingsBackground,
                contentColor = SettingsInk,
            ) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 20.dp)
                        .padding(bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    SettingsHeader(
                        "\u041f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435",
                        { updatesSheet = false },
                        "website-close-update",
                    )
                    updateFeatures.Updates()
                }
            }
        }
    }

    if (reserveSheet) {
        ReserveSettingsSheet(
            reserveCount,
            { count ->
                if (count in 0..2 && connectionPrefs.edit().putInt("hot_reserve_count", count).commit()) {
                    reserveCount = count
                }
            },
            status,
            reserveLabels,
            { reserveSheet = false },
        )
    }

    if (diagnosticsSheet) {
        DiagnosticsSettingsSheet({ diagnosticsSheet = false })
    }

    if (licensesSheet) {
        OpenSourceLicensesSheet({ licensesSheet = false })
    }

    // The flag can stay true while the snapshot is null; the sheet then simply stays hidden.
    if (catalogueSheet && publicCatalogue != null) {
        PremiumSettingsTheme {
            ModalBottomSheet(
                onDismissRequest = { catalogueSheet = false },
                sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
                containerColor = SettingsBackground,
                contentColor = SettingsInk,
            ) {
                PublicCatalogueSheetContent(
                    servers, publicCatalogue, catalogueSheetState, active, meshAccessState, directNodeState, modeNameState,
                )
            }
        }
    }

    if (settingsSheet) {
        PremiumSettingsTheme {
            ModalBottomSheet(
                onDismissRequest = { settingsSheet = false },
                sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
                containerColor = SettingsBackground,
                contentColor = SettingsInk,
                dragHandle = { BottomSheetDefaults.DragHandle() },
            ) {
                ConnectionSettingsSheetContent(
                    onPlans,
                    settingsSheetState,
                    openReserveSettings,
                    reserveCountState,
                    publicCatalogue,
                    chosenProtocol,
                    switching,
                    active,
                    connected,
                    onProtocolSelect,
                    canSwitchServer,
                    onSwitch,
                    meshAccessState,
                    onMeshRefresh,
                    onCancelRefresh,
                    ready,
                    status,
                    catalogueSheetState,
                    currentMeshMode,
                    servers,
                    selectedEntry,
                    visiblePairs,
                    prefs,
                    selectedExit,
                    exitChoices,
                    selectedRelay,
                    relayChoices,
                    directNodeState,
                    entryState,
                    exitState,
                    relayState,
                    onSettings,
                    diagnosticsSheetState,
                    context,
                    licensesSheetState,
                )
            }
        }
    }
}
