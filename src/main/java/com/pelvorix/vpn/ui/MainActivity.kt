/*
 * Hosts the main Compose interface and turns its connect, switch and disconnect actions into start
 * commands for MelissaVpnService. A connect runs as a chain of steps. prepareVpn checks the plan
 * and records a pending request. The disclosure dialog and preparePendingPermissions may pause
 * that chain. preparePendingVpn gets VPN consent, and sendCommand starts the service. Between
 * these steps the request lives in the pending fields, which onSaveInstanceState carries across
 * activity recreation. A mesh request keeps its data in separate pending fields, which
 * sendMeshCommand consumes after consent. The composed content picks one screen from a set of
 * flags in a fixed priority and writes catalogue details that dump prints for diagnostics.
 */
package com.pelvorix.vpn.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.google.gson.Gson
import com.pelvorix.vpn.DistributionFeatures
import com.pelvorix.vpn.connection.ConnectionPreferences
import com.pelvorix.vpn.connection.VpnDisclosureConsent
import com.pelvorix.vpn.connection.VpnDisclosurePolicy
import com.pelvorix.vpn.core.MelissaVpnService
import com.pelvorix.vpn.core.VpnConnectionManager
import com.pelvorix.vpn.core.VpnState
import com.pelvorix.vpn.data.model.ServerConfig
import com.pelvorix.vpn.data.repository.ServerRepository
import com.pelvorix.vpn.mesh.CoordinationClient
import com.pelvorix.vpn.mesh.DirectCatalogue
import com.pelvorix.vpn.mesh.FleetStateStore
import com.pelvorix.vpn.mesh.MeshAccessCoordinator
import com.pelvorix.vpn.mesh.MeshConnectionCoordinator
import com.pelvorix.vpn.mesh.MeshDeviceKeyStore
import com.pelvorix.vpn.mesh.MeshPairCatalogue
import com.pelvorix.vpn.mesh.MeshSessionManager
import com.pelvorix.vpn.tile.TileConnectRequest
import com.pelvorix.vpn.ui.screens.AppSkin
import com.pelvorix.vpn.ui.screens.AppearanceScreen
import com.pelvorix.vpn.ui.screens.ClientAccessViewModel
import com.pelvorix.vpn.ui.screens.DiagnosticsPermissionPrompt
import com.pelvorix.vpn.ui.screens.GlassHomeScreen
import com.pelvorix.vpn.ui.screens.HomeScreen
import com.pelvorix.vpn.ui.screens.MeshAccessViewModel
import com.pelvorix.vpn.ui.screens.SplitTunnelScreen
import com.pelvorix.vpn.ui.screens.websiteTypography
import com.pelvorix.vpn.update.UpdateFeatures
import dagger.hilt.android.AndroidEntryPoint
import java.io.FileDescriptor
import java.io.PrintWriter
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * Key in the permission_prompts preferences that records disclosure acceptance. The dialog's
 * accept button writes it, and prepareVpn reads it to decide whether the dialog is needed again.
 */
val connectionPromptKey: String = "store_vpn_disclosure_accepted"

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {
    @Inject lateinit var vpnManager: VpnConnectionManager
    @Inject lateinit var preferences: ConnectionPreferences
    @Inject lateinit var fleetState: FleetStateStore
    @Inject lateinit var meshAccess: MeshAccessCoordinator
    @Inject lateinit var repository: ServerRepository
    @Volatile var catalogueLoadFailure: String? = null
    /**
     * Replaced as a whole map rather than mutated, so dump always reads one complete snapshot.
     */
    @Volatile var catalogueSummary: Map<String, String> = emptyMap()
    /**
     * Non-null while a connect request waits on the disclosure, notification or VPN consent steps;
     * -1 means no specific server. preparePendingVpn or the consent callback clears it once the
     * request is dispatched.
     */
    private var pendingServerId: Long? = null
    private var pendingMeshProfile: String? = null
    private var pendingMeshEndpoint: String? = null
    private var pendingMeshServer: String? = null
    /**
     * Set together with the other mesh fields and read when the mesh intent is built.
     */
    private var pendingMeshExpires: Long = 0
    /**
     * Service action that the pending request will send; restored from the saved state, with the
     * plain connect action as the fallback.
     */
    private var pendingAction = "com.pelvorix.vpn.CONNECT"
    private var pendingTestProtocol: String? = null
    /**
     * Compose state, so setting it shows or hides the disclosure dialog. It is saved in the bundle
     * so the dialog survives recreation.
     */
    private var showBackgroundSetup by mutableStateOf(false)
    /**
     * One-shot request to open update settings. A LaunchedEffect copies it into screen state and
     * then resets it to false.
     */
    internal var openUpdateSettings by mutableStateOf(false)
    private var showPlans by mutableStateOf(false)
    /**
     * Not saved in the bundle, so a recreated activity runs the first mesh refresh again.
     */
    var restoreAttempted = false

    /**
     * Continues to preparePendingVpn whatever the user answers, so refusing notifications never
     * blocks the connect.
     */
    private val notificationPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { preparePendingVpn() }
    /**
     * Receives the system VPN consent result. The server id is taken and cleared first, so a later
     * tile request is not blocked by a stale pending id. With consent granted, a waiting mesh
     * profile takes precedence over a server request. A refusal, or a grant with nothing pending,
     * is reported through vpnManager.fail.
     */
    private val vpnPermissionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val id = pendingServerId
        pendingServerId = null
        when {
            result.resultCode == RESULT_OK && pendingMeshProfile != null -> sendMeshCommand()
            result.resultCode == RESULT_OK && id != null -> sendCommand(pendingAction, id, pendingTestProtocol)
            else -> vpnManager.fail("Разрешение ВЧС не выдано.")
        }
    }

    /**
     * Restores pending state before building the UI, then handles a tile request from the
     * launching intent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The launch intent can ask to open update settings directly.
        openUpdateSettings = UpdateFeatures.opensUpdates(intent)
        UpdateFeatures.scheduleUpdates(this)
        // containsKey guards the read because getLong returns 0 for a missing key, and 0 would
        // look like a real server id; with no key the value stays null and nothing is pending.
        pendingServerId = savedInstanceState?.takeIf { it.containsKey("pending_server_id") }?.getLong("pending_server_id")
        pendingAction = savedInstanceState?.getString("pending_action") ?: "com.pelvorix.vpn.CONNECT"
        pendingTestProtocol = savedInstanceState?.getString("pending_test_protocol")
        showBackgroundSetup = savedInstanceState?.getBoolean("background_setup_visible", false) ?: false
        setContent {
            // Fixed dark palette with the app's own typography; it does not follow the system
            // theme.
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = Color(0xFFF2B15A),
                    onPrimary = Color(0xFF211506),
                    secondary = Color(0xFF4CC9F0),
                    background = Color(0xFF07080D),
                    surface = Color(0xFF12141C),
                    onSurface = Color(0xFFEEF0F6),
                ),
                typography = websiteTypography(),
            ) {
                DiagnosticsPermissionPrompt()
                if (showBackgroundSetup) {
                    // Uses commit rather than apply so the write result is known before
                    // continuing. Only a persisted consent closes the dialog and resumes the
                    // pending request; otherwise the dialog stays open and a toast asks the user
                    // to retry.
                    val onAccept: () -> Unit = {
                        val saved = getSharedPreferences(PERMISSION_PREFERENCES, MODE_PRIVATE).edit().putBoolean(connectionPromptKey, true).commit()
                        if (saved) {
                            showBackgroundSetup = false
                            preparePendingPermissions()
                        } else {
                            Toast.makeText(this@MainActivity, "Не удалось сохранить согласие. Повторите попытку.", Toast.LENGTH_LONG).show()
                        }
                    }
                    // Drops the pending request; pendingAction is left as is but has no effect
                    // without a server id. The remembered connection request is cleared only when
                    // consent does not already allow a VPN start.
                    val onDecline: () -> Unit = {
                        showBackgroundSetup = false
                        pendingServerId = null
                        pendingTestProtocol = null
                        if (!VpnDisclosureConsent.mayStartVpn(this@MainActivity)) preferences.rememberConnectionRequested(false)
                    }
                    // Dismissing the dialog by back or an outside tap counts as a decline.
                    AlertDialog(
                        onDismissRequest = onDecline,
                        confirmButton = {
                            TextButton(onClick = onAccept) { Text("Продолжить") }
                        },
                        dismissButton = {
                            TextButton(onClick = onDecline) { Text("Отмена") }
                        },
                        title = { Text("Подключение ВЧС") },
                        text = { Text("Приложение создаст ВЧС-подключение и будет поддерживать его в фоне.") },
                    )
                }
                // Content is padded to the safe drawing insets so nothing sits under system bars
                // or cutouts.
                Surface(Modifier.fillMaxSize().safeDrawingPadding()) {
                    val vpnStatus by vpnManager.status.collectAsStateWithLifecycle()
                    val testProtocol by vpnManager.testProtocol.collectAsStateWithLifecycle()
                    // Saved across recreation. It adopts the service's trial protocol only once
                    // internet is ready, so a protocol still being tried does not overwrite the
                    // choice until it works.
                    var selectedProtocol by rememberSaveable { mutableStateOf<String?>(null) }
                    LaunchedEffect(vpnStatus.internetReady, testProtocol) {
                        if (vpnStatus.internetReady) testProtocol?.let { selectedProtocol = it.name }
                    }
                    val clientAccess = hiltViewModel<ClientAccessViewModel>()
                    clientAccess.uiState.collectAsStateWithLifecycle()
                    val meshViewModel = hiltViewModel<MeshAccessViewModel>()
                    // Read once for this composition; runCatching turns a throwing getter into
                    // null for the home screen.
                    val catalogueSnapshot = remember { runCatching { meshAccess.publicCatalogue }.getOrNull() }
                    // The State objects are kept alongside the delegated vars because
                    // activateAndConnect needs the holders themselves, to read and reset them.
                    val meshActivationPendingState = rememberSaveable { mutableStateOf(false) }
                    var meshActivationPending by meshActivationPendingState
                    val meshActivationNodeState = rememberSaveable { mutableStateOf<String?>(null) }
                    var meshActivationNode by meshActivationNodeState
                    val meshUiState = meshViewModel.uiState.collectAsStateWithLifecycle()
                    val meshState by meshUiState
                    val backgroundProgress by meshAccess.backgroundProgress.collectAsStateWithLifecycle()
                    // A background catalogue job reports its progress while the view model itself is idle.
                    val accessState = if (!meshState.busy && backgroundProgress != null) {
                        // Shows the background job's message in place of the idle view model's
                        // message; backgroundLoading is true only while backgroundState equals
                        // running.
                        meshState.copy(
                            message = backgroundProgress,
                            backgroundLoading = meshAccess.backgroundState == "running",
                        )
                    } else {
                        meshState
                    }
                    var serverLoadFailed by remember { mutableStateOf(false) }
                    // Remembered so recomposition does not rebuild and resubscribe the flow. The
                    // map widens the element type to nullable, so the null initial value can mean
                    // that the first value has not arrived yet.
                    val serverFlow = remember {
                        repository.observeServers()
                            .map<List<ServerConfig>, List<ServerConfig>?> { it }
                            .catch { error ->
                                catalogueLoadFailure = error.toString()
                                // The error is kept for dump and flagged for the UI. An empty list
                                // is then emitted so servers becomes non-null and the loading
                                // spinner gives way to the error screen. The flow ends after
                                // catch.
                                serverLoadFailed = true
                                emit(emptyList())
                            }
                    }
                    val serversState = serverFlow.collectAsStateWithLifecycle(initialValue = null)
                    val servers by serversState
                    // True when any stored server parses as a mesh pair or a direct node; it is
                    // passed to each refresh.
                    val hasMeshEntries = servers.orEmpty().any {
                        MeshPairCatalogue.pair(it) != null || DirectCatalogue.node(it) != null
                    }
                    // Once the activation that a tap started is done and the servers hold the
                    // activated node's direct profile, connects to it; an activation error drops
                    // the pending connect.
                    LaunchedEffect(servers, meshState, meshActivationPending, meshActivationNode) {
                        // The state holders are passed rather than their values so the helper can
                        // clear the pending flags itself.
                        activateAndConnect(this@MainActivity, meshActivationPendingState, meshUiState, serversState, meshActivationNodeState)
                    }
                    LaunchedEffect(servers) {
                        // Records the loaded server count for dump.
                        servers?.let { catalogueSummary = mapOf("meshCatalogueServers" to it.size.toString()) }
                    }
                    // Keyed on whether loading has finished, not on the list itself, so later
                    // catalogue changes do not trigger another refresh; restoreAttempted limits it
                    // to one run per activity instance.
                    LaunchedEffect(servers != null, serverLoadFailed) {
                        if (servers != null && !serverLoadFailed && !restoreAttempted) {
                            restoreAttempted = true
                            meshViewModel.refresh(hasMeshEntries)
                        }
                    }
                    fun refreshIfDue() = clientAccess.refreshIfDue(hasMeshEntries)
                    // Each resume asks the client access model to refresh; it decides whether a
                    // refresh is due.
                    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { refreshIfDue() }
                    var showServerSetup by rememberSaveable { mutableStateOf(false) }
                    var showAppearance by rememberSaveable { mutableStateOf(false) }
                    var showSplitTunnel by rememberSaveable { mutableStateOf(false) }
                    var showUpdateSettings by rememberSaveable { mutableStateOf(false) }
                    // Moves the one-shot flag into saveable screen state, then resets it so a
                    // later intent can set it again. For example, onNewIntent sets true, this
                    // effect shows the settings and stores false.
                    LaunchedEffect(openUpdateSettings) {
                        if (openUpdateSettings) {
                            showUpdateSettings = true
                            openUpdateSettings = false
                        }
                    }
                    val appearancePreferences = remember { getSharedPreferences("appearance", MODE_PRIVATE) }
                    // Held only with remember, so the skin returns to ORIGINAL after recreation.
                    var skin by remember { mutableStateOf(AppSkin.ORIGINAL) }
                    var adminMode by rememberSaveable { mutableStateOf(false) }
                    var selectedServerId by rememberSaveable { mutableStateOf<String?>(null) }
                    val lastSuccessfulId by preferences.lastSuccessfulId.collectAsStateWithLifecycle()
                    // Once internet is ready, the selection follows the server the service
                    // actually connected to.
                    LaunchedEffect(vpnStatus.internetReady, vpnStatus.serverId) {
                        if (vpnStatus.internetReady) vpnStatus.serverId?.let { selectedServerId = it }
                    }
                    when {
                        showUpdateSettings -> UpdateFeatures.UpdateSettings { showUpdateSettings = false }
                        // Receives true only when the VPN is disconnected, no guard is active and
                        // no connection is requested; the same condition goes to the appearance
                        // screen.
                        showSplitTunnel -> SplitTunnelScreen(
                            vpnStatus.state == VpnState.DISCONNECTED && !vpnStatus.guardActive && !preferences.connectionRequested(),
                        ) { showSplitTunnel = false }
                        showPlans -> DistributionFeatures.Plans { showPlans = false }
                        showAppearance -> AppearanceScreen(
                            skin,
                            { skin = it },
                            { showAppearance = false },
                            vpnStatus.state == VpnState.DISCONNECTED && !vpnStatus.guardActive && !preferences.connectionRequested(),
                        )
                        // Null means the server flow has not emitted yet.
                        servers == null -> Box(Modifier.padding(24.dp)) {
                            CircularProgressIndicator()
                        }
                        // After a failure the flow has emitted an empty list, so this branch must
                        // come after the null check to be reached; stored profiles are left
                        // untouched.
                        serverLoadFailed -> Column(Modifier.padding(24.dp)) {
                            Text("Не удалось прочитать сохранённые профили. Данные не удалены.")
                            Text("Закройте приложение и повторите попытку.")
                            UpdateFeatures.Updates()
                        }
                        showServerSetup -> DistributionFeatures.ServerSetup { showServerSetup = false }
                        else -> Column(Modifier.fillMaxSize()) {
                            // weight(1f) lets the home screen take all remaining column height.
                            Box(Modifier.weight(1f)) {
                                if (skin == AppSkin.ORIGINAL) {
                                    // Arguments are positional and must match HomeScreen's
                                    // parameter order. Connect uses the selected id, or -1 when
                                    // nothing numeric is selected, and sends the saved protocol as
                                    // the trial protocol.
                                    HomeScreen(
                                        vpnStatus,
                                        servers!!,
                                        selectedServerId,
                                        lastSuccessfulId,
                                        adminMode,
                                        { adminMode = false },
                                        { selectedServerId = it },
                                        { prepareVpn(selectedServerId?.toLongOrNull() ?: -1L, testProtocol = selectedProtocol) },
                                        { sendCommand("com.pelvorix.vpn.DISCONNECT") },
                                        { id -> prepareVpn(id.toLong(), "com.pelvorix.vpn.CONNECT_PAIR", selectedProtocol) },
                                        { },
                                        {
                                            // Switching clears the chosen protocol before sending
                                            // SWITCH with no specific server.
                                            selectedProtocol = null
                                            prepareVpn(-1L, "com.pelvorix.vpn.SWITCH")
                                        },
                                        accessState,
                                        {
                                            meshActivationPending = false
                                            meshViewModel.refresh(hasMeshEntries)
                                        },
                                        {
                                            meshActivationPending = false
                                            meshViewModel.cancel()
                                        },
                                        { showAppearance = true },
                                        accessState,
                                        {
                                            meshActivationPending = false
                                            meshViewModel.refresh(hasMeshEntries)
                                        },
                                        { id -> prepareVpn(id.toLong(), "com.pelvorix.vpn.UPGRADE_PAIR") },
                                        MeshPairCatalogue.entryForServer(servers!!, vpnStatus.serverId, fleetState.groups()),
                                        { id -> prepareVpn(id.toLong(), "com.pelvorix.vpn.CONNECT_DIRECT", selectedProtocol) },
                                        selectedProtocol,
                                        { type ->
                                            selectedProtocol = type?.name
                                            // A protocol change takes effect at once only on a
                                            // working connection. Otherwise it is just stored for
                                            // the next connect. This path calls sendCommand
                                            // directly, without prepareVpn's plan and consent
                                            // checks.
                                            if (vpnStatus.state == VpnState.CONNECTED && vpnStatus.internetReady) {
                                                sendCommand(
                                                    "com.pelvorix.vpn.SWITCH_PROTOCOL",
                                                    vpnStatus.serverId?.toLongOrNull() ?: -1L,
                                                    type?.name,
                                                )
                                            }
                                        },
                                        null,
                                        { showSplitTunnel = true },
                                        catalogueSnapshot,
                                        { nodeId ->
                                            meshActivationNode = nodeId
                                            // Marks the activation as started by a tap, so the
                                            // servers effect above connects to the node once
                                            // activation finishes.
                                            meshActivationPending = true
                                            meshViewModel.activate(nodeId)
                                        },
                                    )
                                } else {
                                    // key(skin) discards the glass screen's remembered state when
                                    // the skin changes, so the new asset set starts fresh.
                                    key(skin) {
                                        GlassHomeScreen(
                                            vpnStatus,
                                            servers!!,
                                            selectedServerId,
                                            lastSuccessfulId,
                                            adminMode,
                                            { adminMode = false },
                                            { selectedServerId = it },
                                            { prepareVpn(selectedServerId?.toLongOrNull() ?: -1L) },
                                            { sendCommand("com.pelvorix.vpn.DISCONNECT") },
                                            { },
                                            { prepareVpn(-1L, "com.pelvorix.vpn.SWITCH") },
                                            accessState,
                                            {
                                                meshActivationPending = false
                                                meshViewModel.refresh(hasMeshEntries)
                                            },
                                            {
                                                meshActivationPending = false
                                                meshViewModel.cancel()
                                            },
                                            skin.assets ?: "glass",
                                            { showAppearance = true },
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The tile request is handled after setContent, so any dialog it causes has a UI to appear
        // in.
        handleTileConnect(intent)
    }

    /**
     * setIntent makes later getIntent reads see the new intent. The update flag is only ever set
     * here, never cleared, and a tile request may start a connect.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (UpdateFeatures.opensUpdates(intent)) openUpdateSettings = true
        handleTileConnect(intent)
    }

    /**
     * Update checks run in lifecycleScope. The lambda lets the check confirm that the activity is
     * still resumed before acting.
     */
    override fun onResume() {
        super.onResume()
        lifecycleScope.launch {
            try {
                UpdateFeatures.refreshUpdates(this@MainActivity) { lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) }
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation still ends the job when the lifecycle scope
                // is cancelled.
                throw e
            } catch (_: Exception) {
                // Update checks are best effort.
            }
        }
    }

    /**
     * consume runs first, so the tile request is used up even when another request is already
     * pending. In that case the waiting request is kept and no new connect starts.
     */
    private fun handleTileConnect(intent: Intent?) {
        if (TileConnectRequest.consume(this, intent) && pendingServerId == null) prepareVpn(-1L)
    }

    /**
     * The server id is written only when present, matching the containsKey check in onCreate. Mesh
     * pending fields are not saved.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        pendingServerId?.let { outState.putLong("pending_server_id", it) }
        outState.putString("pending_action", pendingAction)
        outState.putString("pending_test_protocol", pendingTestProtocol)
        outState.putBoolean("background_setup_visible", showBackgroundSetup)
        super.onSaveInstanceState(outState)
    }

    /**
     * Adds mesh catalogue diagnostics to the activity's dump output, one key=value line each,
     * followed by the entries of catalogueSummary.
     */
    override fun dump(prefix: String, fd: FileDescriptor?, writer: PrintWriter, args: Array<out String>?) {
        super.dump(prefix, fd, writer, args)
        writer.println("meshClientFingerprint=${meshAccess.clientFingerprint()}")
        writer.println("meshCataloguePhase=${meshAccess.diagnostic}")
        writer.println("meshCatalogueRequest=${meshAccess.requestDiagnostic}")
        writer.println("meshCatalogueRequestHistory=${meshAccess.requestHistory.joinToString("|")}")
        writer.println("meshCatalogueTimings=${meshAccess.catalogueTimings}")
        writer.println("meshCatalogueDirectory=${meshAccess.directoryDiagnostic}")
        writer.println("meshCatalogueLoadFailure=$catalogueLoadFailure")
        writer.println("meshCatalogueWrite=${repository.catalogueWriteStage}")
        catalogueSummary.forEach { (key, value) -> writer.println("$key=$value") }
    }

    /**
     * Entry point for every connect-style action that needs consent. Without a plan it shows the
     * plans screen and records nothing pending. Otherwise it records the request first, so the
     * disclosure dialog's accept can resume it later through preparePendingPermissions.
     */
    internal fun prepareVpn(id: Long, action: String = "com.pelvorix.vpn.CONNECT", testProtocol: String? = null) {
        if (!DistributionFeatures.canConnect(this)) {
            showPlans = true
            return
        }
        pendingServerId = id
        pendingAction = action
        pendingTestProtocol = testProtocol
        val prompts = getSharedPreferences(PERMISSION_PREFERENCES, MODE_PRIVATE)
        val needsDisclosure = VpnDisclosurePolicy.needsPrompt(
            true,
            preferences.connectionRequested(),
            prompts.getBoolean(connectionPromptKey, false),
        )
        if (needsDisclosure) {
            showBackgroundSetup = true
            return
        }
        preparePendingPermissions()
    }

    /**
     * Asks for notification permission at most once ever: the asked flag is stored before
     * launching, and the launcher callback continues the chain. With nothing pending it does
     * nothing, which covers a decline or an already dispatched request.
     */
    private fun preparePendingPermissions() {
        if (pendingServerId == null) return
        val prompts = getSharedPreferences(PERMISSION_PREFERENCES, MODE_PRIVATE)
        if (
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
            !prompts.getBoolean("notifications_asked", false)
        ) {
            prompts.edit().putBoolean("notifications_asked", true).apply()
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        preparePendingVpn()
    }

    /**
     * Obtains a mesh session and keeps its data in the pending mesh fields before asking for VPN
     * consent, so either the immediate path or the consent callback can send it.
     */
    private fun prepareMeshVpn() {
        lifecycleScope.launch {
            val coordinator = MeshConnectionCoordinator(
                CoordinationClient("https://coordination.example"),
                MeshSessionManager(MeshDeviceKeyStore(this@MainActivity)),
            )
            // The current time is passed in whole seconds since the epoch.
            coordinator.prepare(System.currentTimeMillis() / 1000)
                .onSuccess { connection ->
                    pendingMeshProfile = connection.profile
                    pendingMeshEndpoint = connection.endpointHost
                    pendingMeshServer = Gson().toJson(connection.server)
                    pendingMeshExpires = connection.expiresAt
                    // A null consent intent means VPN permission is already granted, so the
                    // command is sent at once.
                    val prepare = VpnService.prepare(this@MainActivity)
                    if (prepare == null) sendMeshCommand() else vpnPermissionLauncher.launch(prepare)
                }
                .onFailure { error ->
                    vpnManager.fail("Не удалось получить Mesh-сессию: ${error.message}")
                }
        }
    }

    /**
     * Needs both a profile and an endpoint; without either it sends nothing. The fields are
     * cleared before the service starts, so a repeated callback cannot send the same session
     * twice. The server value may be null.
     */
    private fun sendMeshCommand() {
        val profile = pendingMeshProfile ?: return
        val endpoint = pendingMeshEndpoint ?: return
        val server = pendingMeshServer
        pendingMeshProfile = null
        pendingMeshEndpoint = null
        pendingMeshServer = null
        ContextCompat.startForegroundService(
            this,
            Intent(this, MelissaVpnService::class.java)
                .setAction("com.pelvorix.vpn.CONNECT_MESH")
                .putExtra("mesh_profile", profile)
                .putExtra("mesh_endpoint", endpoint)
                .putExtra("mesh_expires", pendingMeshExpires)
                .putExtra("mesh_server", server),
        )
    }

    /**
     * When consent already exists, the pending id is cleared and the command is sent directly.
     * Otherwise the pending fields stay set for the consent callback, which reads and clears them.
     */
    private fun preparePendingVpn() {
        val id = pendingServerId ?: return
        val action = pendingAction
        val intent = VpnService.prepare(this)
        if (intent == null) {
            pendingServerId = null
            sendCommand(action, id, pendingTestProtocol)
        } else {
            vpnPermissionLauncher.launch(intent)
        }
    }

    /**
     * Starts the service as a foreground service with the action, the server id and the optional
     * protocol choice. Any exception from starting it is reported through vpnManager.fail instead
     * of crashing the activity.
     */
    private fun sendCommand(action: String, id: Long = -1L, testProtocol: String? = null) {
        try {
            ContextCompat.startForegroundService(this, Intent(this, MelissaVpnService::class.java).setAction(action)
                .putExtra("server_id", id)
                .putExtra("protocol_choice", testProtocol))
        } catch (_: Exception) {
            vpnManager.fail("Не удалось запустить ВЧС-сервис. Повторите попытку, оставив приложение открытым.")
        }
    }

    /**
     * Preferences file shared by the disclosure acceptance key and the notifications_asked flag.
     */
    private companion object {
        const val PERMISSION_PREFERENCES = "permission_prompts"
    }
}
