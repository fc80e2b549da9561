/*
 * Renders the VPN home screen and its bottom sheets. It works out from the VpnStatus, the server
 * list and saved choices which route is shown (a direct node, or a mesh pair with an optional
 * relay), whether the power button works and which status text appears. Mode and route picks live
 * in remembered MutableState holders. They are seeded from the "mesh_choices" SharedPreferences
 * and written back by a LaunchedEffect whenever they change. The handlers selectMode,
 * handleConnect and selectRoute receive those holders plus the host callbacks, so a tap both
 * mutates state and calls connect, upgrade, switch or disconnect. The settings sheet passes the
 * same holders down to its route and server sections, and each row that opens another sheet hides
 * the settings sheet first.
 */
package com.pelvorix.vpn.ui.screens

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Autorenew
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvorix.vpn.connection.ManualConnectionSelection
import com.pelvorix.vpn.core.VpnState
import com.pelvorix.vpn.core.VpnStatus
import com.pelvorix.vpn.data.model.ProtocolType
import com.pelvorix.vpn.data.model.ServerConfig
import com.pelvorix.vpn.mesh.DirectCatalogue
import com.pelvorix.vpn.mesh.DirectNode
import com.pelvorix.vpn.mesh.MeshMode
import com.pelvorix.vpn.mesh.MeshPair
import com.pelvorix.vpn.mesh.MeshPairCatalogue
import com.pelvorix.vpn.mesh.PublicCatalogueSnapshot
import com.pelvorix.vpn.tile.AddVpnTileButton
import com.pelvorix.vpn.update.UpdateFeatures

private val Gold = Color(0xFFF2B15A)

private val Muted = Color(0xFF9AA0B4)

/**
 * Stateful entry composable: it holds all screen state, derives every displayed value from it, and
 * hands layout to WebsiteHomeContent plus the optional sheets below. The default onActivate
 * ignores the node id it receives and just calls onMeshRefresh.
 */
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
    onActivate: (String?) -> Unit = { onMeshRefresh() },
) {
    val context = LocalContext.current
    // Remembered once per composition; keys used in it are mode, directNode,
    // directManualSelection, entry, exit and relay.
    val prefs = remember { context.getSharedPreferences("mesh_choices", Context.MODE_PRIVATE) }
    // A saved mode is kept only if it equals the name of a MeshMode entry; a missing key or an
    // unknown name becomes "STANDARD".
    val modeNameState = remember {
        mutableStateOf(
            prefs.getString("mode", "STANDARD")
                ?.takeIf { saved -> MeshMode.entries.any { it.name == saved } }
                ?: "STANDARD"
        )
    }
    var meshMode by modeNameState
    // A name matching no MeshMode entry falls back to MESH, not STANDARD; every assignment in this
    // file writes a valid entry name.
    val currentMeshMode = MeshMode.entries.firstOrNull { it.name == meshMode } ?: MeshMode.MESH
    // The saved node id is used only when the manual flag was saved as true, defaulting to
    // "fra-1"; otherwise the choice is "auto". The persisting effect writes the flag as directNode
    // != "auto", so an "auto" choice survives a restart as "auto".
    val directNodeState = remember { mutableStateOf(if (prefs.getBoolean("directManualSelection", false)) prefs.getString("directNode", "fra-1") else "auto") }
    val directNode by directNodeState
    // Saved entry, exit and relay are preferences only; they are checked against the visible pairs
    // further down and replaced by the first available value when they no longer match.
    val entryState = remember { mutableStateOf(prefs.getString("entry", "fra-1")) }
    val entry by entryState
    val exitState = remember { mutableStateOf(prefs.getString("exit", "lax-1")) }
    val exit by exitState
    val relayState = remember { mutableStateOf(prefs.getString("relay", "ihc-1")) }
    val relay by relayState
    // Mode whose switch was requested while active. While it is non-null the screen counts as
    // switching and does not follow the running connection's mode; the effect near actualMode
    // clears it.
    val pendingModeState = remember { mutableStateOf<MeshMode?>(null) }
    var pendingMode by pendingModeState
    val settingsSheetState = remember { mutableStateOf(false) }
    var settingsSheet by settingsSheetState
    var updatesSheet by remember { mutableStateOf(false) }
    // The returned pair is a label and an opener; the lambda handed in sets updatesSheet, which
    // shows the updates sheet below.
    val (updateLabel, openUpdate) = UpdateFeatures.updateControl { updatesSheet = true }
    var reserveSheet by remember { mutableStateOf(false) }
    val diagnosticsSheetState = remember { mutableStateOf(false) }
    var diagnosticsSheet by diagnosticsSheetState
    val licensesSheetState = remember { mutableStateOf(false) }
    var licensesSheet by licensesSheetState
    val catalogueSheetState = remember { mutableStateOf(false) }
    var catalogueSheet by catalogueSheetState
    val connectionPrefs = remember(context) { context.getSharedPreferences("connection_preferences", Context.MODE_PRIVATE) }
    // Reserve count comes from a separate preferences file, defaulting to 1 and clamped to 0..2; a
    // stored 5 shows as 2 and a stored -1 as 0.
    val reserveCountState = remember { mutableIntStateOf(connectionPrefs.getInt("hot_reserve_count", 1).coerceIn(0, 2)) }
    var reserveCount by reserveCountState
    // Rereads the stored count so the reserve sheet starts from the persisted value, then closes
    // the settings sheet and opens the reserve sheet.
    val openReserveSettings = {
        reserveCount = connectionPrefs.getInt("hot_reserve_count", 1).coerceIn(0, 2)
        settingsSheet = false
        reserveSheet = true
    }

    // A required disconnect or an active guard counts as active even when the state is not
    // CONNECTED, CONNECTING or DISCONNECTING, so the power button then disconnects.
    val active = status.disconnectRequired || status.guardActive ||
        status.state in listOf(VpnState.CONNECTED, VpnState.CONNECTING, VpnState.DISCONNECTING)
    // The running server is looked up by id; it may map to a mesh pair, a direct node or neither,
    // and both views are null when no server matches.
    val current = servers.firstOrNull { it.id == status.serverId }
    val currentPair = current?.let { MeshPairCatalogue.pair(it) }
    val currentDirect = current?.let { DirectCatalogue.node(it) }

    // Follow the mode of the running connection unless a mode change is pending.
    LaunchedEffect(active, status.serverId) {
        // Keyed on active and serverId, so it runs when a connection starts or changes server. A
        // pair is checked before a direct node, and a pair with a relay maps to HIDDEN.
        if (pendingMode == null && active && currentPair != null) {
            meshMode = if (currentPair.relay != null) "HIDDEN" else "MESH"
        } else if (pendingMode == null && active && currentDirect != null) {
            meshMode = "STANDARD"
        }
    }

    // Every server the mesh catalogue maps to a pair, kept next to that pair so the server id is
    // available when connecting.
    val pairs = servers.mapNotNull { server -> MeshPairCatalogue.pair(server)?.let { server to it } }
    LaunchedEffect(servers) {
        // With direct nodes available but no pairs at all, MESH and HIDDEN would show nothing, so
        // the mode is forced to STANDARD.
        if (servers.isNotEmpty() && pairs.isEmpty() && servers.any { DirectCatalogue.node(it) != null }) {
            meshMode = "STANDARD"
        }
    }

    // STANDARD shows no pairs; HIDDEN keeps only pairs with a relay, MESH only pairs without one.
    // Example: pairs with relay null and relay "ihc-1" leave the first visible in MESH and the
    // second in HIDDEN.
    val visiblePairs = pairs.filter {
        currentMeshMode != MeshMode.STANDARD && (it.second.relay != null) == (currentMeshMode == MeshMode.HIDDEN)
    }
    // The pick cascades. The saved entry is kept if a visible pair uses it, else the first visible
    // pair's entry. Exits are then offered only among pairs with that entry, and relays only among
    // pairs with that entry and exit.
    val selectedEntry = entry?.takeIf { saved -> visiblePairs.any { it.second.entry == saved } }
        ?: visiblePairs.firstOrNull()?.second?.entry
    val entryPairs = visiblePairs.filter { it.second.entry == selectedEntry }
    val exitChoices = entryPairs.distinctBy { it.second.exit }
    // Example: saved exit "lax-1" while the selected entry's pairs only reach other exits, so the
    // first of those exits is used instead.
    val selectedExit = exit?.takeIf { saved -> exitChoices.any { it.second.exit == saved } }
        ?: exitChoices.firstOrNull()?.second?.exit
    val relayChoices = entryPairs
        .filter { it.second.entry == selectedEntry && it.second.exit == selectedExit }
        .distinctBy { it.second.relay }
    // Relays count only in HIDDEN; in MESH selectedRelay stays null, which matches the relay-less
    // pairs in the lookup below.
    val selectedRelay = if (currentMeshMode == MeshMode.HIDDEN) {
        relay?.takeIf { saved -> relayChoices.any { it.second.relay == saved } }
            ?: relayChoices.firstOrNull()?.second?.relay
    } else {
        null
    }
    // Null when no pair has the selected entry, exit and relay, which leaves the screen not ready
    // in MESH and HIDDEN.
    val selectedPair = entryPairs.firstOrNull {
        it.second.entry == selectedEntry && it.second.exit == selectedExit && it.second.relay == selectedRelay
    }
    // With "auto", the server named by automaticId wins if it is a direct node, else
    // DirectCatalogue picks from all servers with no preference. A manual id must match a node
    // exactly, or nothing is selected.
    val selectedDirect = if (directNode == "auto") {
        servers.firstOrNull { it.id == automaticId && DirectCatalogue.node(it) != null }
            ?: DirectCatalogue.select(servers, null)
    } else {
        servers.firstOrNull { DirectCatalogue.node(it)?.id == directNode }
    }
    // Ready means a concrete server exists for the chosen mode; when false the power button runs
    // onActivate instead of connecting.
    val ready = if (currentMeshMode == MeshMode.STANDARD) selectedDirect != null else selectedPair != null

    // Runs after every change to mode or route and writes all keys at once; apply stores
    // asynchronously. The manual flag is derived from directNode rather than kept as its own
    // state.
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

    // Mode of the running server. It is MESH when no server is running or the server maps to
    // neither catalogue.
    val actualMode = when {
        currentDirect != null -> MeshMode.STANDARD
        currentPair?.relay != null -> MeshMode.HIDDEN
        else -> MeshMode.MESH
    }
    // The pending mode is dropped when the connection is no longer active, fails, or has reached
    // the requested mode with internet ready; && binds tighter than ||. Example: pending HIDDEN,
    // running a relayed pair with internetReady true clears it.
    LaunchedEffect(status.serverId, status.internetReady, status.state, pendingMode) {
        if (!active || status.state == VpnState.ERROR || status.internetReady && actualMode == pendingMode) {
            pendingMode = null
        }
    }

    // Counts as connected only with internet confirmed and no pending mode switch, so a requested
    // switch hides the connected state until it completes.
    val connected = status.state == VpnState.CONNECTED && status.internetReady && pendingMode == null
    val switching = pendingMode != null || status.state in listOf(VpnState.CONNECTING, VpnState.DISCONNECTING)
    // A switch target exists only while connected on a mesh pair whose relay presence disagrees
    // with the chosen mode, for example running a relay-less pair after HIDDEN was picked.
    val modeSwitchTarget = if (
        connected && currentMeshMode != MeshMode.STANDARD && currentPair != null &&
        (currentPair.relay != null) != (currentMeshMode == MeshMode.HIDDEN)
    ) {
        // It searches only entryPairs, that is the chosen mode's pairs with the selected entry,
        // for the running entry and exit; in HIDDEN the selected relay is preferred, else any
        // relay. If the selected entry differs from the running entry, no target is found.
        entryPairs.firstOrNull {
            it.second.entry == currentPair.entry && it.second.exit == currentPair.exit &&
                (currentMeshMode == MeshMode.MESH || it.second.relay == selectedRelay)
        } ?: entryPairs.firstOrNull { it.second.entry == currentPair.entry && it.second.exit == currentPair.exit }
    } else {
        null
    }
    // When true, the power button performs the upgrade instead of disconnecting, and the status
    // text changes.
    val canSwitchMode = modeSwitchTarget != null && !meshAccessState.busy

    // Passes the state holders themselves so selectMode can set the mode name and the pending mode
    // outside composition.
    val onModeSelect = { value: MeshMode ->
        selectMode(
            pairs, context, active, currentDirect, currentPair, servers, prefs,
            onDirectConnect, onMeshUpgrade, modeNameState, pendingModeState, value,
        )
    }

    // While active without a pending switch the real mode is shown; otherwise the user's chosen
    // mode.
    val displayedMode = if (active && pendingMode == null) actualMode else currentMeshMode
    // Active connections display the running route; otherwise the route the next connect would
    // use.
    val displayPair = if (active) currentPair else selectedPair?.second
    val displayDirect = when {
        active -> currentDirect
        currentMeshMode == MeshMode.STANDARD && selectedDirect != null -> DirectCatalogue.node(selectedDirect)
        else -> null
    }
    // Node ids in route order: a single id for a direct node, otherwise entry, relay and exit,
    // with a null relay skipped.
    val routeNodes = if (displayDirect != null) {
        listOf(displayDirect.id)
    } else {
        displayPair?.let { listOfNotNull(it.entry, it.relay, it.exit) } ?: emptyList()
    }

    // Takes at most readyReserves routes, itself clamped to 0..2; for example 3 reported reserves
    // and 5 routes give 2 routes.
    val readyRoutes = status.readyReserveRoutes.take(status.readyReserves.coerceIn(0, 2))
    // Each label is the direct node name, else the pair's entry, relay and exit names joined by
    // arrows, else the raw node ids joined the same way, followed by a dot and the protocol label.
    val reserveLabels = remember(readyRoutes, servers) {
        readyRoutes.map { route ->
            val server = servers.firstOrNull { it.id == route.serverId }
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

    // Server whose protocols are offered: the running one while active, else the server the next
    // connect would use.
    val protocolServer = when {
        active -> current
        currentMeshMode == MeshMode.STANDARD -> selectedDirect
        else -> selectedPair?.first
    }
    // Only protocols for which ManualConnectionSelection finds at least one config for this
    // server; empty when there is no server.
    val issuedProtocols = protocolServer?.let { server ->
        ManualConnectionSelection.protocols.filter {
            ManualConnectionSelection.forProtocol(servers, server, it).isNotEmpty()
        }
    } ?: emptyList()
    // An unknown or null protocol name gives null, which the settings rows treat as automatic
    // protocol choice.
    val chosenProtocol = ManualConnectionSelection.protocols.firstOrNull { it.name == selectedTestProtocol }
    // Drop a test protocol that the chosen server no longer offers.
    LaunchedEffect(meshMode, protocolServer?.id, issuedProtocols) {
        // Only while inactive, so a protocol that disappears during a connection stays chosen
        // until the connection ends.
        if (!active && chosenProtocol != null && chosenProtocol !in issuedProtocols) {
            onProtocolSelect(null)
        }
    }

    // Candidate servers for switching: every direct-node server in STANDARD, otherwise the servers
    // of the selected entry's pairs.
    val modeServers = if (currentMeshMode == MeshMode.STANDARD) {
        servers.filter { DirectCatalogue.node(it) != null }
    } else {
        entryPairs.map { it.first }
    }
    // Switching while connected needs no switch in progress, no access load and at least one
    // server in the mode other than the running one.
    val canSwitchServer = connected && !switching && !meshAccessState.busy &&
        ManualConnectionSelection.otherServers(modeServers, current).isNotEmpty()

    // The first true branch chooses the text, so checking the connection outranks everything, and
    // a possible mode switch outranks the connected text.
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

    // While inactive, the first server in the mode other than the selected one; the switch button
    // moves the selection to it.
    val nextServer = if (!active) {
        ManualConnectionSelection.otherServers(
            modeServers,
            if (currentMeshMode == MeshMode.STANDARD) selectedDirect else selectedPair?.first,
        ).firstOrNull()
    } else {
        null
    }
    // A mode change is allowed when idle, or while fully connected; never mid-switch or during an
    // access load.
    val canChangeMode = !switching && !meshAccessState.busy && (!active || connected)
    // The last argument also counts a present public catalogue, so the button can be enabled
    // before any route is ready.
    val powerEnabled = vpnPowerButtonEnabled(
        status.state,
        active,
        meshAccessState.busy && !ready,
        ready || publicCatalogue != null,
    )
    // While active the connected switch rules apply; while inactive it only needs another server
    // to move the selection to.
    val canSwitchNext = !switching && !meshAccessState.busy && (if (active) canSwitchServer else nextServer != null)
    val reserveRoutes = readyRoutes.map { it.nodeIds }
    val hasError = meshAccessState.error != null || status.error != null

    // While connected, the mode already running is disabled, so only a real change can be chosen.
    val modeEnabled = { value: MeshMode ->
        !switching && !meshAccessState.busy && (!active || connected && value != actualMode)
    }
    // Passes the direct node holder so handleConnect can read its value at tap time rather than at
    // composition.
    val onPower = {
        handleConnect(
            canSwitchMode, onMeshUpgrade, modeSwitchTarget, active, onDisconnect, ready, onActivate,
            currentMeshMode, selectedDirect, selectedPair, directNodeState, onDirectConnect, onMeshConnect,
        )
    }
    val onSwitchServer = {
        selectRoute(
            active, prefs, onSwitch, nextServer, directNodeState, currentMeshMode, entryState, exitState, relayState,
        )
    }
    val openSettings = { settingsSheet = true }

    // Arguments are positional, so their order must match the parameter list of
    // WebsiteHomeContent.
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
            // Each sheet builds its own sheet state with skipPartiallyExpanded, so it opens fully
            // expanded.
            ModalBottomSheet(
                onDismissRequest = { updatesSheet = false },
                sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
                containerColor = settingsBackground,
                contentColor = settingsInk,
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
                    UpdateFeatures.Updates()
                }
            }
        }
    }

    if (reserveSheet) {
        // The count is stored with commit, which is synchronous, and the shown count changes only
        // when it is in 0..2 and the write succeeded; 3 or a failed write leaves it unchanged.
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

    // The flag alone is not enough; without a snapshot nothing is shown even if the flag stays
    // true.
    if (catalogueSheet && publicCatalogue != null) {
        PremiumSettingsTheme {
            ModalBottomSheet(
                onDismissRequest = { catalogueSheet = false },
                sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
                containerColor = settingsBackground,
                contentColor = settingsInk,
            ) {
                PublicCatalogueSheet(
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
                containerColor = settingsBackground,
                contentColor = settingsInk,
                dragHandle = { BottomSheetDefaults.DragHandle() },
            ) {
                // Receives the state holders instead of values, so choices made in the sheet reach
                // the home screen and its persisting effect directly.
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

/**
 * Shared writer for a dialog flag; closeDialogThen uses it to hide a dialog before running its
 * action.
 */
private fun setDialogFlag(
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

/**
 * Handles a mode tap. While inactive it only changes the chosen mode name. While active it finds a
 * server in the new mode that keeps the current route, marks the switch as pending, saves the mode
 * and asks the host to connect to that server.
 */
private fun selectMode(
    pairs: List<Pair<ServerConfig, MeshPair>>,
    context: Context,
    active: Boolean,
    currentDirect: DirectNode?,
    currentPair: MeshPair?,
    serverConfigs: List<ServerConfig>,
    sharedPreferences: SharedPreferences,
    onDirectConnect: (String) -> Unit,
    onMeshUpgrade: (String) -> Unit,
    modeName: MutableState<String>,
    pendingMode: MutableState<MeshMode?>,
    mode: MeshMode
) {
    // STANDARD mode stays selectable even without pairs
    if (mode != MeshMode.STANDARD && pairs.isEmpty()) {
        // The tap changes nothing; only a message is shown and the mode stays as it was.
        Toast.makeText(
            context,
            "Дополнительные маршруты загружаются после подключения. Пока доступен прямой режим.",
            Toast.LENGTH_LONG
        ).show()
        return
    }
    if (active) {
        // The current direct node's id wins over the current pair's entry; both may be null, and then
        // only a pair or node matching null can be chosen.
        val target = currentDirect?.id ?: currentPair?.entry
        if (mode == MeshMode.STANDARD) {
            // Without a direct node near the target, the tap is ignored and no state changes.
            val direct = DirectCatalogue.select(serverConfigs, target) ?: return
            // The pending mode is set before the name, so the follow-the-connection effect, which
            // runs only while nothing is pending, cannot overwrite the new mode.
            pendingMode.value = mode
            modeName.value = mode.name
            // Saved immediately in addition to the persisting effect, so the mode is stored even
            // before the next composition.
            sharedPreferences.edit().putString("mode", mode.name).apply()
            onDirectConnect(direct.id)
        } else {
            // HIDDEN mode uses relayed pairs, the other modes pairs without a relay
            val modePairs = pairs.filter {
                // Parsed as (relay != null) == (mode == HIDDEN): HIDDEN keeps relayed pairs, MESH
                // keeps relay-less ones.
                it.second.relay != null == (mode == MeshMode.HIDDEN)
            }
            val matched = modePairs.firstOrNull {
                // The exit must also match only when a current pair exists; otherwise the
                // first pair with the right entry is taken.
                it.second.entry == target &&
                    (currentPair == null || it.second.exit == currentPair.exit)
            }
            // Without a matching pair the tap is ignored and the mode stays unchanged.
            val selected = matched ?: return
            pendingMode.value = mode
            modeName.value = mode.name
            sharedPreferences.edit().putString("mode", mode.name).apply()
            onMeshUpgrade(selected.first.id)
        }
    } else {
        // Otherwise only the shown mode name changes
        modeName.value = mode.name
    }
}

/**
 * Power button logic in priority order: a pending mode upgrade, then disconnect while active, then
 * activation when no route is ready, then connecting to the selected direct node or pair.
 */
private fun handleConnect(
    canSwitchMode: Boolean,
    onMeshUpgrade: (String) -> Unit,
    modeSwitchTarget: Pair<ServerConfig, MeshPair>?,
    active: Boolean,
    onDisconnect: () -> Unit,
    ready: Boolean,
    onActivate: (String?) -> Unit,
    mode: MeshMode,
    selectedDirect: ServerConfig?,
    selectedPair: Pair<ServerConfig, MeshPair>?,
    directNode: MutableState<String?>,
    onDirectConnect: (String) -> Unit,
    onMeshConnect: (String) -> Unit
) {
    if (canSwitchMode) {
        // A mode switch requires a non-null target; null throws here.
        onMeshUpgrade(modeSwitchTarget!!.first.id)
    } else {
        if (active) {
            onDisconnect()
        } else {
            if (!ready) {
                // "auto" means no fixed node
                val currentId = selectedNodeId(directNode)
                // The direct node choice is sent whatever the mode, and a manual node id reaches
                // onActivate unchanged.
                onActivate(currentId?.takeIf { it != "auto" })
            } else {
                if (mode == MeshMode.STANDARD) {
                    // With no selected direct node, or below no selected pair, the call does nothing.
                    if (selectedDirect != null) {
                        onDirectConnect(selectedDirect.id)
                    }
                } else {
                    if (selectedPair != null) {
                        onMeshConnect(selectedPair.first.id)
                    }
                }
            }
        }
    }
}

/**
 * Switch button logic. While active it drops manual choices and asks the host for another server.
 * While inactive it moves the saved selection to nextServer without connecting.
 */
private fun selectRoute(
    active: Boolean,
    preferences: SharedPreferences,
    onSwitch: () -> Unit,
    nextServer: ServerConfig?,
    directNode: MutableState<String?>,
    mode: MeshMode,
    entryState: MutableState<String?>,
    exitState: MutableState<String?>,
    relayState: MutableState<String?>,
) {
    if (active) {
        // Resetting to "auto" also clears the saved manual node flag through the persisting
        // effect.
        directNode.value = "auto"
        preferences.edit().putBoolean("routeManualSelection", false).apply()
        onSwitch()
    } else {
        if (nextServer != null) {
            if (mode == MeshMode.STANDARD) {
                val node = DirectCatalogue.node(nextServer)
                // A server without a direct node falls back to "auto".
                directNode.value = node?.id ?: "auto"
            } else {
                val pair = MeshPairCatalogue.pair(nextServer)
                // A server the mesh catalogue does not map leaves all choices and the flag
                // unchanged.
                if (pair != null) {
                    entryState.value = pair.entry
                    exitState.value = pair.exit
                    relayState.value = pair.relay
                    preferences.edit().putBoolean("routeManualSelection", true).apply()
                }
            }
        }
    }
}

/**
 * Lists every node of the public catalogue snapshot and marks those whose config has already been
 * received. A tap makes that node the manual direct choice, switches to STANDARD and closes the
 * sheet; rows are disabled while active or while access is loading.
 */
@Composable
private fun ColumnScope.PublicCatalogueSheet(
    configs: List<ServerConfig>,
    snapshot: PublicCatalogueSnapshot,
    catalogueVisible: MutableState<Boolean>,
    active: Boolean,
    accessState: ClientAccessState,
    directNode: MutableState<String?>,
    modeName: MutableState<String>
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
            remember { { catalogueVisible.value = false } },
            "public-catalogue-close"
        )
        Text(
            "Каталог доступен без интернета. Доступ к выбранному серверу активируется при подключении.",
            color = settingsMuted,
            style = MaterialTheme.typography.bodySmall
        )
        // Ids of direct nodes present in the received configs, used to tell received nodes from
        // ones that still need activation.
        val received = configs.mapNotNull(DirectCatalogue::node).map(DirectNode::id).toSet()
        snapshot.nodes.forEach { node ->
            SettingsActionRow(
                node.name,
                if (node.id in received) "Персональный доступ получен" else "Требуется активация",
                Icons.Outlined.SwapHoriz,
                enabled = !active && !accessState.busy,
                onClick = remember(node) {
                    {
                        directNode.value = node.id
                        modeName.value = "STANDARD"
                        catalogueVisible.value = false
                    }
                }
            )
        }
    }
}

// Hides the sheet, then runs the action.
private fun hideAndRun(action: () -> Unit, visible: MutableState<Boolean>) {
    // The sheet is hidden before the action runs, so an action that sets it visible again still
    // ends with it shown.
    visible.value = false
    action()
}
/**
 * Same order as hideAndRun: the sheet is hidden first, then the action runs; the other-server row
 * uses it.
 */
private fun hideThenRun(action: () -> Unit, visible: MutableState<Boolean>) {
    visible.value = false
    action()
}
/**
 * Shows the current reserve count; the click runs onCycle, which the settings sheet wires to hide
 * itself and open the reserve sheet.
 */
@Composable
private fun ColumnScope.reserveCountRow(reserveCount: MutableIntState, onCycle: () -> Unit) {
    SettingsActionRow(
        title = "Резервы: ${reserveCount.intValue}",
        subtitle = "Выбрать 0, 1 или 2 готовых запасных канала",
        icon = Icons.Outlined.Tune,
        onClick = onCycle
    )
}
/**
 * Connection rows of the settings sheet: the catalogue entry, protocol reset, server switch,
 * access reload and cancel, followed by progress, messages and errors from access loading and the
 * VPN status.
 */
@Composable
private fun ColumnScope.serverSettingsRows(
    accessState: ClientAccessState,
    snapshot: PublicCatalogueSnapshot?,
    chosenProtocol: ProtocolType?,
    status: VpnStatus,
    switching: Boolean,
    active: Boolean,
    connected: Boolean,
    otherServerSwitchAllowed: Boolean,
    onReloadAccess: () -> Unit,
    onCancelAccessLoading: () -> Unit,
    onProtocolChange: (ProtocolType?) -> Unit,
    onSwitch: () -> Unit,
    hasSavedRoutes: Boolean,
    sheetVisible: MutableState<Boolean>,
    catalogueVisible: MutableState<Boolean>
) {
    // This row appears only once a catalogue snapshot exists. Clicking it closes the settings
    // sheet and opens the catalogue sheet, so the two are never shown together from here.
    if (snapshot != null) {
        SettingsActionRow(
            title = "Каталог серверов: ${snapshot.nodes.size}",
            subtitle = "Все узлы доступны для выбора без загрузки каталога",
            icon = Icons.Outlined.SwapHoriz,
            onClick = {
                sheetVisible.value = false
                catalogueVisible.value = true
            }
        )
    }
    // Tapping the row always sets the protocol to null, that is automatic; when automatic is
    // already chosen it only repeats that.
    val automaticChannel = chosenProtocol == null
    // The row is disabled while switching. While active, it is enabled only once connected.
    SettingsActionRow(
        title = if (automaticChannel) {
            "Протокол: автоматически"
        } else {
            "Автоматический выбор протокола"
        },
        subtitle = if (automaticChannel) {
            "Подбираем доступный протокол для вашего маршрута"
        } else {
            "Сейчас выбран ${ManualConnectionSelection.label(chosenProtocol)}. Нажмите, чтобы вернуть автоматический выбор"
        },
        icon = Icons.Outlined.Tune,
        enabled = !switching && (!active || connected),
        onClick = { onProtocolChange(null) }
    )
    HorizontalDivider(
        color = settingsMuted.copy(alpha = 0.10f)
    )
    // Hides the settings sheet before switching, so the sheet is already closed when onSwitch
    // runs.
    SettingsActionRow(
        title = "Другой сервер",
        subtitle = "Сменить маршрут без лишних действий",
        icon = Icons.Outlined.SwapHoriz,
        enabled = otherServerSwitchAllowed,
        onClick = { hideThenRun(onSwitch, sheetVisible) }
    )
    SettingsActionRow(
        title = "Обновить подключения",
        subtitle = "Получить актуальные серверы и маршруты",
        icon = Icons.Outlined.Autorenew,
        enabled = !accessState.busy,
        onClick = onReloadAccess
    )
    // The cancel row exists only while access is loading.
    if (accessState.busy) {
        SettingsActionRow(
            title = "Отменить обновление",
            subtitle = "Сохранённые подключения останутся доступны",
            icon = Icons.Outlined.Autorenew,
            onClick = onCancelAccessLoading
        )
    }
    // A background load also shows the progress bar even when the cancel row is absent.
    if (accessState.busy || accessState.backgroundLoading) {
        LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth(),
            color = settingsCyan,
            trackColor = settingsCyan.copy(alpha = 0.10f)
        )
    }
    accessState.message?.let { message ->
        Text(
            message,
            color = settingsMuted,
            style = MaterialTheme.typography.bodySmall
        )
    }
    accessState.error?.let { message ->
        Text(
            message,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall
        )
    }
    // hasSavedRoutes receives ready from the caller, so the hint needs an access error, a ready
    // route and an inactive VPN.
    if (accessState.error != null && hasSavedRoutes && !active) {
        Text(
            text = "Сохранённые маршруты доступны. Включите ВЧС и повторите обновление через него.",
            color = settingsMuted,
            style = MaterialTheme.typography.bodySmall
        )
    }
    status.error?.let { message ->
        Text(
            message,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall
        )
    }
    // Shown only while the guard blocks traffic without internet; the text depends on whether the
    // connection is being rechecked.
    if (status.guardActive && !status.internetReady) {
        Text(
            if (status.checkingConnection) {
                "Сохраняем подключение и перепроверяем связь. Кнопка «Выключить» завершает соединение."
            } else {
                "Трафик заблокирован до восстановления маршрута. Кнопка «Выключить» снимает защиту."
            },
            color = settingsMuted,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

// Route settings section: offers the server, entry, exit and relay choices according
// to the mesh mode. Manual picks of entry, exit or relay are remembered in preferences.
@Composable
private fun RouteSettingsSection(
    mode: MeshMode,
    snapshot: PublicCatalogueSnapshot?,
    configs: List<ServerConfig>,
    active: Boolean,
    access: ClientAccessState,
    entrySelected: String?,
    entryOptions: List<Pair<ServerConfig, MeshPair>>,
    preferences: SharedPreferences,
    exitSelected: String?,
    exitOptions: List<Pair<ServerConfig, MeshPair>>,
    relaySelected: String?,
    relayOptions: List<Pair<ServerConfig, MeshPair>>,
    serverChoice: MutableState<String?>,
    entryChoice: MutableState<String?>,
    exitChoice: MutableState<String?>,
    relayChoice: MutableState<String?>,
) {
    // In STANDARD the server list comes from the snapshot when present, listing every node whether
    // or not its config was received; otherwise from the received configs, one entry per node id.
    if (mode == MeshMode.STANDARD) {
        val standardNodes = snapshot?.nodes?.map { DirectNode(it.id, it.name) }
            ?: configs.mapNotNull(DirectCatalogue::node).distinctBy { it.id }
        // "auto" is always the first option, so the automatic choice stays available even with an
        // empty list.
        RouteChoice(
            label = "Сервер",
            selected = selectedNodeId(serverChoice),
            values = listOf("auto" to "Автоматически") + standardNodes.map { it.id to it.name },
            enabled = !active && !access.busy,
            onSelect = remember {
                { value: String ->
                    setServerChoice(serverChoice, value)
                }
            },
        )
    } else {
        // One option per distinct entry among the visible pairs, shown by entry name.
        RouteChoice(
            label = "Вход",
            selected = entrySelected,
            values = entryOptions.distinctBy { it.second.entry }.map { it.second.entry to it.second.entryName },
            enabled = !active && !access.busy,
            onSelect = remember(preferences) {
                { value ->
                    setEntryChoice(entryChoice, value)
                    // Marks the route as picked by hand; selectRoute clears this flag when
                    // switching while active.
                    preferences.edit().putBoolean("routeManualSelection", true).apply()
                }
            },
        )
        // The exit options are already one per exit, so no further dedup is done here.
        RouteChoice(
            label = "Выход",
            selected = exitSelected,
            values = exitOptions.map { it.second.exit to it.second.exitName },
            enabled = !active && !access.busy,
            onSelect = remember(preferences) {
                { value ->
                    setExitChoice(exitChoice, value)
                    preferences.edit().putBoolean("routeManualSelection", true).apply()
                }
            },
        )
    }

    // Relay-less pairs are skipped; a relay without a name is shown by its id.
    if (mode == MeshMode.HIDDEN) {
        RouteChoice(
            label = "Промежуточный узел",
            selected = relaySelected,
            values = relayOptions.mapNotNull { (_, pair) ->
                pair.relay?.let { relay -> relay to (pair.relayName ?: relay) }
            },
            enabled = !active && !access.busy,
            onSelect = remember(preferences) {
                { value ->
                    setRelayChoice(relayChoice, value)
                    preferences.edit().putBoolean("routeManualSelection", true).apply()
                }
            },
        )
    }

    // Every choice is disabled while active, and this note tells the user why.
    if (active) {
        Text(
            text = "Выбор маршрута доступен после отключения ВЧС.",
            color = settingsMuted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

// Closes the dialog first, then runs the action.
private fun (() -> Unit).closeDialogThen(dialog: MutableState<Boolean>) {
    setDialogFlag(dialog, false)
    this()
}

// Labelled column with an outlined button that opens a dropdown of route options.
@Composable
private fun RouteChoice(
    label: String,
    selected: String?,
    values: List<Pair<String, String>>,
    enabled: Boolean,
    onSelect: (String) -> Unit,
) {
    // Each RouteChoice remembers its own expanded flag, so opening one menu leaves the others
    // closed.
    val expanded = remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, style = MaterialTheme.typography.labelSmall, color = settingsMuted)
        Box {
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
                Text(
                    text = values.firstOrNull { it.first == selected }?.second
                        ?: "Получаем подключения",
                    modifier = Modifier.weight(1f),
                )
                Text("⌄")
            }
            DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
                // Selecting reports the value first and then collapses the menu.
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

// Small state helpers for HomeScreen and RouteChoice: reading and writing the expanded flag,
// text fields, the mesh mode and the selected index, plus the click handler that collapses
// a route picker and reports the choice.

private fun isRouteExpanded(state: MutableState<Boolean>) = state.value

private fun setRouteExpanded(state: MutableState<Boolean>, expanded: Boolean) {
    state.value = expanded
}

/**
 * Collapses the picker before reporting the option, the reverse of the order used in the inline
 * menu handler.
 */
private fun onRouteSelected(onSelect: (String) -> Unit, option: String, expanded: MutableState<Boolean>) {
    setRouteExpanded(expanded, false)
    onSelect(option)
}

private fun setServerChoice(state: MutableState<String?>, value: String) {
    state.value = value
}

private fun setEntryChoice(state: MutableState<String?>, value: String) {
    state.value = value
}

private fun setExitChoice(state: MutableState<String?>, value: String) {
    state.value = value
}

private fun setRelayChoice(state: MutableState<String?>, value: String) {
    state.value = value
}

private fun setQuinaryText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setMeshMode(state: MutableState<MeshMode>, value: MeshMode) {
    state.value = value
}

private fun setSelectedIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

// Content of the home screen's settings bottom sheet: header, plan card,
// settings sections and version footer.

@Composable
private fun ColumnScope.ConnectionSettingsSheetContent(
    onOpenPlan: (() -> Unit)?,
    sheetVisible: MutableState<Boolean>,
    onOpenReserveChannels: () -> Unit,
    reserveCount: MutableIntState,
    snapshot: PublicCatalogueSnapshot?,
    protocolType: ProtocolType?,
    switching: Boolean,
    isVpnActive: Boolean,
    isConnected: Boolean,
    onProtocolChange: (ProtocolType?) -> Unit,
    canSwitchServer: Boolean,
    onSwitch: () -> Unit,
    accessState: ClientAccessState,
    onRetry: () -> Unit,
    onCancelRetry: () -> Unit,
    ready: Boolean,
    status: VpnStatus,
    catalogueVisible: MutableState<Boolean>,
    mode: MeshMode,
    servers: List<ServerConfig>,
    entrySelected: String?,
    entryPairs: List<Pair<ServerConfig, MeshPair>>,
    preferences: SharedPreferences,
    exitSelected: String?,
    exitPairs: List<Pair<ServerConfig, MeshPair>>,
    relaySelected: String?,
    relayPairs: List<Pair<ServerConfig, MeshPair>>,
    directNode: MutableState<String?>,
    entryChoice: MutableState<String?>,
    exitChoice: MutableState<String?>,
    relayChoice: MutableState<String?>,
    onOpenPlatformSettings: (() -> Unit)?,
    diagnosticsVisible: MutableState<Boolean>,
    context: Context,
    licensesVisible: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .settingsBackground()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(top = 4.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp),
    ) {
        SettingsHeader(
            title = "Настройки",
            onBack = { sheetVisible.value = false },
            testTag = "website-close-settings",
        )

        // The plan card appears only when the host supplies a plan callback.
        if (onOpenPlan != null) {
            SettingsPlanCard(
                onClick = {
                    sheetVisible.value = false
                    onOpenPlan()
                },
            )
        }

        SettingsSection(title = "Резервные каналы") {
            // Goes through hideAndRun, so the reserve sheet opens after the settings sheet has
            // been hidden.
            reserveCountRow(reserveCount) { hideAndRun(onOpenReserveChannels, sheetVisible) }
        }

        SettingsSection(title = "Подключение") {
            // Arguments are positional; ready fills the hasSavedRoutes parameter.
            serverSettingsRows(
                accessState, snapshot, protocolType, status, switching, isVpnActive, isConnected, canSwitchServer,
                onRetry, onCancelRetry, onProtocolChange, onSwitch, ready, sheetVisible, catalogueVisible,
            )
        }

        SettingsSection(
            title = "Ваш маршрут",
            subtitle = "Приложение само перебирает адреса и протоколы выбранного маршрута.",
        ) {
            RouteSettingsSection(
                mode, snapshot, servers, isVpnActive, accessState, entrySelected, entryPairs, preferences,
                exitSelected, exitPairs, relaySelected, relayPairs, directNode, entryChoice, exitChoice, relayChoice,
            )
        }

        SettingsSection(title = "Быстрый доступ") {
            Text(
                text = "Подключайтесь прямо из шторки телефона — не открывая приложение.",
                style = MaterialTheme.typography.bodySmall,
                color = settingsMuted,
                lineHeight = 19.sp,
            )
            AddVpnTileButton()
            // The phone settings row appears only when the host supplies a callback for it.
            if (onOpenPlatformSettings != null) {
                SettingsActionRow(
                    title = "Настройки телефона",
                    subtitle = "Фон, защита, раздельное туннелирование и плитка ВЧС",
                    icon = Icons.Outlined.NotificationsNone,
                    onClick = {
                        sheetVisible.value = false
                        onOpenPlatformSettings()
                    },
                )
            }
        }

        SettingsSection(title = "Диагностика") {
            SettingsActionRow(
                title = "Диагностика и статистика",
                subtitle = "Разрешение на отправку технических отчётов",
                icon = Icons.Outlined.Tune,
                onClick = {
                    sheetVisible.value = false
                    diagnosticsVisible.value = true
                },
            )
        }

        SettingsSection(title = "Поддержка") {
            SettingsActionRow(
                title = "Сайт Примерной ВЧС",
                subtitle = "site.example",
                icon = Icons.Outlined.Language,
                onClick = { openVchsWebsite(context) },
            )
            SettingsActionRow(
                title = "Политика конфиденциальности",
                subtitle = "site.example",
                icon = Icons.Outlined.Language,
                onClick = { openVchsPrivacyPolicy(context) },
            )
            SettingsActionRow(
                title = "Открытые компоненты",
                subtitle = "Лицензии и уведомления",
                icon = Icons.Outlined.Language,
                onClick = {
                    sheetVisible.value = false
                    licensesVisible.value = true
                },
            )
            SupportEmailButton()
        }

        SettingsSection(title = "Приложение", content = ComposableSingletonsHomeScreenKt.appUpdatesSection)

        SettingsVersionFooter()
    }
}
