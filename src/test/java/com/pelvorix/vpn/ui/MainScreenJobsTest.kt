/*
 * Drives MainActivity through the real app under Robolectric and checks what the screen stores and
 * which commands it sends to MelissaVpnService. Each test saves its servers through the activity's
 * repository before the screen is shown. It then taps through Compose semantics nodes and reads
 * choices back from the "mesh_choices" preferences. Where a connection is needed, the test builds
 * the service from the captured start intent and replays later commands into that same instance.
 * until() moves the main looper and the wall clock together, so coroutines, network calls and
 * compositions all make progress. device() runs before each test and stop() after it, tearing down
 * in reverse of creation.
 */
package com.pelvorix.vpn.ui

import android.Manifest
import android.app.Application
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.pelvorix.vpn.connection.ConnectionPreferences
import com.pelvorix.vpn.connection.VpnDisclosurePolicy
import com.pelvorix.vpn.core.MelissaVpnService
import com.pelvorix.vpn.core.VpnState
import com.pelvorix.vpn.data.model.ProtocolConfig
import com.pelvorix.vpn.data.model.ProtocolType
import com.pelvorix.vpn.data.model.ServerConfig
import com.pelvorix.vpn.mesh.DirectCatalogue
import com.pelvorix.vpn.mesh.MeshPairCatalogue
import com.pelvorix.vpn.testing.StandInServer
import com.pelvorix.vpn.testing.TestHost
import com.pelvorix.vpn.ui.screens.ClientAccessViewModel
import com.pelvorix.vpn.ui.screens.MeshAccessViewModel
import com.pelvorix.vpn.update.UpdateDownloads
import java.io.File
import java.security.KeyStore
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

/**
 * The main screen's jobs through the real app: Robolectric creates MelissaApp from the manifest,
 * the test starts MainActivity, taps what a user taps, and plays Android's part for the commands
 * that the screen sends to the VPN service.
 */
@Config(qualifiers = "w400dp-h1600dp")
@RunWith(RobolectricTestRunner::class)
class MainScreenJobsTest {
    /**
     * The rule is created empty and binds to whatever composition the activity sets, so node
     * lookups only work after start() has made the activity visible.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Robolectric builds this application object from the manifest, so the preferences, services
     * and repositories the tests touch are the app's own.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Holds every service controller a test builds, in build order, so stop() can destroy them
     * even when an assertion fails midway.
     */
    private val services = mutableListOf<ServiceController<out Service>>()
    /**
     * Set only by start(); dump(), connected() and the repository reads throw if a test calls them
     * before starting the screen.
     */
    private lateinit var activity: MainActivity
    /**
     * Stays null for a test that never calls start(), so stop() skips the activity teardown.
     */
    private var screen: ActivityController<MainActivity>? = null
    /**
     * A getter, so every read goes back to the stored preferences; tests compare its "mode",
     * "directNode", "entry", "exit" and "relay" keys after each tap.
     */
    private val choices get() = app.getSharedPreferences("mesh_choices", Context.MODE_PRIVATE)

    /**
     * Runs before each test. The registration failure is set after reset(), because a reset clears
     * it; the first-start test calls reset() again to let registration through.
     */
    @Before
    fun device() {
        TestHost.install()
        StandInServer.start()
        StandInServer.reset()
        // Admin registration refused, so the start's access refresh stores no servers beside the test's own.
        StandInServer.fail("/v1/register", 404, times = Int.MAX_VALUE)
        TestHost.validatedWifi()
        // VPN and notification permissions granted; no hot reserves.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ConnectionPreferences(app).rememberReserveCount(0)
    }

    /**
     * Services go first, newest first, and each destroy is wrapped in runCatching so one failing
     * teardown neither skips the rest nor masks the test's own failure.
     */
    @After
    fun stop() {
        services.reversed().forEach { runCatching { it.destroy() } }
        // Destroyed, so the screen's compositions (the globe animates forever) don't outlive the test.
        screen?.destroy()
        // What that posts runs now: Robolectric empties the main looper after the test, and a lost
        // dispatch of Compose's process-wide snapshot applier would keep later tests from going idle.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Starts the app's main screen with [servers] stored, and declines the diagnostics offer. */
    private fun start(vararg servers: ServerConfig, intent: Intent = Intent(app, MainActivity::class.java), beforeShown: () -> Unit = {}) {
        // Only create() runs here, so the servers are saved and beforeShown runs before the rest
        // of the lifecycle starts the screen's first load.
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).create().also { screen = it }
        activity = controller.get()
        // runBlocking waits for every save, in argument order, so the first server gets the first
        // id; with frankfurt alone, the connect command carries server id 1.
        runBlocking { servers.forEach { activity.repository.saveServer(it) } }
        // The hook runs while the saved data already exists but before the screen reads it;
        // failedServerLoadShowsItsMessage deletes the profile key here.
        beforeShown()
        controller.start().postCreate(null).resume().visible()
        // The diagnostics offer comes once per process.
        if (shown(hasTestTag("diagnostics-consent-decline"))) compose.onNodeWithTag("diagnostics-consent-decline").performClick()
    }

    /**
     * commit() writes the acceptance synchronously, so the first power tap goes straight to a
     * connect instead of opening the disclosure dialog.
     */
    private fun acceptDisclosure() =
        app.getSharedPreferences("permission_prompts", Context.MODE_PRIVATE).edit()
            .putBoolean(VpnDisclosurePolicy.STORE_ACCEPTANCE_KEY, true).commit()

    /**
     * Used only as the failure message of until(): every root's full semantics tree, the stored
     * choices and the mesh access diagnostic.
     */
    private fun dump() = compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE) + "\n${choices.all} ${activity.meshAccess.diagnostic}"

    /** Runs the main looper at the clock's pace until [condition] holds. */
    private fun until(condition: () -> Boolean) {
        // The limit is wall-clock time, not Robolectric's clock, because the loop also waits on
        // real background threads.
        val deadline = System.currentTimeMillis() + 60_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Screen stayed:\n${dump()}" }
            // Each pass advances the paused main looper by 20 ms and runs what fell due.
            // waitForIdle then lets Compose settle, and the sleep gives I/O and network threads
            // real time to finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            compose.waitForIdle()
            Thread.sleep(20)
        }
    }

    /**
     * Unlike onNode, this never throws: zero matches simply yields false, so it can serve as a
     * polling condition.
     */
    private fun shown(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    /**
     * Waits for an enabled match first. onNode then still throws if more than one enabled node
     * matches, so matchers must be unique on screen.
     */
    private fun click(matcher: SemanticsMatcher) {
        until { shown(matcher and isEnabled()) }
        compose.onNode(matcher and isEnabled()).performClick()
    }

    /** Opens the settings' server catalogue and picks the node named [name]. */
    private fun pickInCatalogue(name: String) {
        // The catalogue row is matched by a substring because its text goes on after the colon.
        click(hasTestTag("website-settings"))
        click(hasText("Каталог серверов:", substring = true))
        // The catalogue list can hold the node below the visible area, and a click needs it on
        // screen first.
        compose.onNode(hasText(name)).performScrollTo().performClick()
    }

    /**
     * Each call drains Robolectric's queue of started services, so an intent is returned only
     * once; starts of other services are consumed too and dropped by the filter.
     */
    private fun startedCommands() = generateSequence { shadowOf(app).nextStartedService }
        .filter { it.component?.className == MelissaVpnService::class.java.name }.toList()

    /**
     * Builds one stored server holding one protocol entry per given type on port 443, all tagged
     * with the same direct node id and name. So frankfurt carries both VLESS_XHTTP and HYSTERIA2,
     * which the protocol panel test switches between. The certificate PEM is read from
     * TestHost.stubs each time a server is built.
     */
    private fun direct(node: String, name: String, host: String, vararg types: ProtocolType) = ServerConfig(
        "", name, host, 1,
        types.map {
            ProtocolConfig(
                it, 443, true, directNodeId = node, directNodeName = name,
                configJson = Gson().toJson(mapOf(
                    "uuid" to "2f1c6c3e-4b6e-4a53-9a55-3c0b1f5e7d21", "path" to "/x", "password" to "secret",
                    "serverName" to "vpn-gateway.example", "certificatePem" to File(TestHost.stubs, "server/ca.pem").readText(),
                )),
            )
        },
    )

    /**
     * A stored mesh route: one AMNEZIAWG_3_1 entry on port 51820 with entry, exit and optional
     * relay ids. The mesh test tells the two mesh modes apart by whether the relay is null.
     */
    private fun pair(entry: String, exit: String, relay: String? = null) = ServerConfig(
        "", "", "203.0.113.3", 1,
        listOf(ProtocolConfig(ProtocolType.AMNEZIAWG_3_1, 51820, true, meshEntryId = entry, meshExitId = exit, meshRelayId = relay)),
    )

    /**
     * Property initialisers, so each test gets fresh ServerConfig objects; none has an id until
     * start() saves it.
     */
    private val frankfurt = direct("fra-1", "Франкфурт", "203.0.113.3", ProtocolType.VLESS_XHTTP, ProtocolType.HYSTERIA2)
    private val tokyo = direct("tyo-1", "Токио", "203.0.113.5", ProtocolType.VLESS_XHTTP)

    /**
     * The stored server's name appears once the screen reports it is ready to connect.
     */
    @Test
    fun startShowsTheStoredServers() {
        start(frankfurt)
        until { shown(hasText("Готов к подключению")) }
        compose.onNodeWithText("Франкфурт").assertExists()
    }

    /** Plays Android's part for the commands sent to [service] until its connection meets [done]. */
    private fun connected(service: ServiceController<MelissaVpnService>, done: (ServerConfig) -> Boolean) = until {
        startedCommands().forEach { service.withIntent(it).startCommand(0, 1) }
        val status = activity.vpnManager.status.value
        status.state == VpnState.CONNECTED && status.internetReady &&
            runBlocking { activity.repository.getServers() }.firstOrNull { it.id == status.serverId }?.let(done) == true
    }

    /**
     * No server is passed to start(), so the only servers are those the now-answering registration
     * stores. That is why the test first waits for the refresh message before tapping power.
     */
    @Test
    fun firstStartConnectsAndTheMeshModesConnectOnTheCataloguePairs() {
        // A first start, with the admin servers answering.
        StandInServer.reset()
        start()
        val access = ViewModelProvider(activity)[ClientAccessViewModel::class.java]
        until { access.uiState.value.message?.startsWith("Обновление адресов завершено") == true }
        until { shown(hasText("Готов к подключению")) }
        click(hasContentDescription("Включить ВЧС"))
        compose.onNodeWithText("Продолжить").performClick()
        // single() also asserts that the disclosure's continue sent exactly one command.
        val connect = startedCommands().single()
        assertEquals(MelissaVpnService.ACTION_CONNECT_DIRECT, connect.action)
        TestHost.bindConnectionServices(services)
        val service = Robolectric.buildService(MelissaVpnService::class.java, connect).create().also { services += it }
        service.startCommand(0, 1)
        // The first connect must land on a server that DirectCatalogue recognises as a direct
        // node.
        connected(service) { DirectCatalogue.node(it) != null }

        // The catalogue that the connection loads offers the pairs that the mesh modes connect on.
        TestHost.poll({ activity.meshAccess.backgroundState }, step = 1_000) { it == "succeeded" }
        // The mesh mode without a relay must reconnect onto a catalogue pair whose relay is null;
        // the hidden mode below needs one with a relay.
        click(hasText("Маршрутный"))
        connected(service) { MeshPairCatalogue.pair(it)?.let { pair -> pair.relay == null } == true }
        click(hasText("Скрытый"))
        connected(service) { MeshPairCatalogue.pair(it)?.relay != null }
    }

    /**
     * Lyon has no stored route, so the screen first offers activation. The tap activates, the
     * screen returns to ready, and then it connects to the server stored for catalogue node
     * "fr-1".
     */
    @Test
    fun tapWithNoReadyRouteActivatesThenConnects() {
        acceptDisclosure()
        start(frankfurt)
        pickInCatalogue("Лион")
        until { shown(hasText("Активировать подключение")) }
        click(hasContentDescription("Включить ВЧС"))
        until { shown(hasText("Готов к подключению")) }
        // The connect follows the stored profile on the screen's next pass, not with it.
        var commands = emptyList<Intent>()
        // The result is kept in a variable because a second startedCommands() call would find the
        // queue already drained.
        until { commands = startedCommands(); commands.isNotEmpty() }
        val connect = commands.single()
        val lyon = runBlocking { activity.repository.getServers() }.single { DirectCatalogue.node(it)?.id == "fr-1" }
        assertEquals(MelissaVpnService.ACTION_CONNECT_DIRECT to lyon.id.toLong(), connect.action to connect.getLongExtra(MelissaVpnService.EXTRA_SERVER_ID, -1))
    }

    /**
     * For Almere, the tap must refresh routes through registration and send no activation request.
     */
    @Test
    fun tapOnANodeThatNeedsTheNewerAccessRefreshesTheRoutesInsteadOfActivating() {
        acceptDisclosure()
        start(frankfurt)
        pickInCatalogue("Алмере")
        until { shown(hasText("Активировать подключение")) }
        // The request count before the tap marks where the requests caused by the tap begin.
        val from = StandInServer.requests().size
        click(hasContentDescription("Включить ВЧС"))
        val mesh = ViewModelProvider(activity)[MeshAccessViewModel::class.java]
        until { mesh.uiState.value.message?.startsWith("Маршруты Mesh обновлены") == true }
        val paths = StandInServer.requests().drop(from).map { it["path"].asString }
        assertTrue(paths.toString(), paths.none { "activate" in it } && paths.any { "register" in it })
    }

    /**
     * The profile cipher key is deleted after saving and before the first read. The screen must
     * report that it could not read the profiles and that the data was not deleted.
     */
    @Test
    fun failedServerLoadShowsItsMessage() {
        // The device lost the key of the stored profiles.
        start(frankfurt) { KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("melissa_profile_cipher") }
        until { shown(hasText("Не удалось прочитать сохранённые профили. Данные не удалены.")) }
    }

    /**
     * An intent carrying UpdateDownloads.OPEN_UPDATES opens the updates screen in place of the
     * home screen, so the settings button is absent.
     */
    @Test
    fun openUpdatesIntentOpensTheUpdatesScreen() {
        start(frankfurt, intent = Intent(app, MainActivity::class.java).setAction(UpdateDownloads.OPEN_UPDATES))
        until { shown(hasText("Проверить обновления")) }
        compose.onNodeWithTag("website-settings").assertDoesNotExist()
    }

    /**
     * Without acceptDisclosure, the first tap opens the disclosure dialog. Cancelling closes it
     * and sends no command. A second tap followed by continue sends one direct connect for server
     * 1.
     */
    @Test
    fun disclosureComesBeforeTheFirstConnectionAndDeclineDropsIt() {
        start(frankfurt)
        click(hasContentDescription("Включить ВЧС"))
        compose.onNodeWithText("Подключение ВЧС").assertExists()
        compose.onNodeWithText("Отмена").performClick()
        compose.onNodeWithText("Подключение ВЧС").assertDoesNotExist()
        assertEquals(emptyList<Intent>(), startedCommands())

        click(hasContentDescription("Включить ВЧС"))
        compose.onNodeWithText("Продолжить").performClick()
        val connect = startedCommands().single()
        assertEquals(MelissaVpnService.ACTION_CONNECT_DIRECT to 1L, connect.action to connect.getLongExtra(MelissaVpnService.EXTRA_SERVER_ID, -1))
    }

    /**
     * After connecting, a tap on the other channel sends one switch command for the same server.
     * Power then sends a disconnect, which the test delivers as start id 2.
     */
    @Test
    fun powerConnectsThenProtocolPanelSwitchesAndPowerDisconnects() {
        acceptDisclosure()
        start(frankfurt)
        click(hasContentDescription("Включить ВЧС"))
        // Android starts the service that the screen asked for.
        val connect = startedCommands().single()
        TestHost.bindConnectionServices(services)
        val service = Robolectric.buildService(MelissaVpnService::class.java, connect).create().also { services += it }
        service.startCommand(0, 1)
        until { activity.vpnManager.status.value.internetReady && shown(hasContentDescription("Выключить ВЧС")) }

        // The panel's channels follow the app's protocol order: 2 is VLESS XHTTP, 3 is Hysteria 2.
        val other = if (activity.vpnManager.status.value.protocol == ProtocolType.HYSTERIA2) ProtocolType.VLESS_XHTTP else ProtocolType.HYSTERIA2
        // Matched by substring because the channel's description goes on past "Канал 2" or "Канал
        // 3".
        click(hasContentDescription(if (other == ProtocolType.VLESS_XHTTP) "Канал 2" else "Канал 3", substring = true))
        val switch = startedCommands().single()
        assertEquals(
            listOf(MelissaVpnService.ACTION_SWITCH_PROTOCOL, 1L, other.name),
            listOf(switch.action, switch.getLongExtra(MelissaVpnService.EXTRA_SERVER_ID, -1), switch.getStringExtra(MelissaVpnService.EXTRA_PROTOCOL_CHOICE)),
        )

        click(hasContentDescription("Выключить ВЧС"))
        val disconnect = startedCommands().single()
        assertEquals(MelissaVpnService.ACTION_DISCONNECT, disconnect.action)
        service.withIntent(disconnect).startCommand(0, 2)
        until { activity.vpnManager.status.value.state == VpnState.DISCONNECTED }
    }

    /**
     * With tyo-1 and sin-1 down the catalogue has no pairs. Tapping the mesh mode shows a toast
     * that only direct mode is available, and the stored mode stays STANDARD.
     */
    @Test
    fun modeDialRefusesMeshModesWithoutPairs() {
        // The catalogue offers no pairs while their exits are down.
        StandInServer.unavailable("tyo-1", "sin-1")
        start(tokyo)
        click(hasText("Маршрутный"))
        assertEquals("Дополнительные маршруты загружаются после подключения. Пока доступен прямой режим.", ShadowToast.getTextOfLatestToast())
        assertEquals("STANDARD", choices.getString("mode", null))
    }

    @Test
    fun modeDialStoresTheChosenMode() {
        // One pair without a relay and one with a relay make both mesh modes selectable.
        start(frankfurt, pair("fra-1", "tyo-1"), pair("fra-1", "sin-1", "ihc-1"))
        // A touch where the dial draws a mode's dot picks that mode: 180° is the last, 150° the middle one.
        until { shown(hasText("Скрытый") and isEnabled()) }
        val dial = compose.onNodeWithContentDescription("Дуга выбора режима")
        dial.performTouchInput { down(Offset(width * 0.36f, height * 0.91f)); up() }
        until { choices.getString("mode", null) == "HIDDEN" }
        dial.performTouchInput { down(Offset(width * 0.38f, height * 0.6f)); up() }
        until { choices.getString("mode", null) == "MESH" }
        // After the two dial touches, the mode buttons are tapped once each, and every tap must
        // reach the stored "mode" before the next one.
        click(hasText("Прямой"))
        until { choices.getString("mode", null) == "STANDARD" }
        click(hasText("Маршрутный"))
        until { choices.getString("mode", null) == "MESH" }
        click(hasText("Скрытый"))
        until { choices.getString("mode", null) == "HIDDEN" }
        click(hasText("Прямой"))
        until { choices.getString("mode", null) == "STANDARD" }
    }

    /**
     * Two direct servers and five pairs; lax-1 appears only as the entry of a pair whose exit is
     * sin-1, and ihc-1 and ihc-2 are the two relays for fra-1 to sin-1.
     */
    @Test
    fun switchingServerAndPickingEntryExitRelayStoreTheirChoices() {
        start(
            frankfurt, tokyo, pair("fra-1", "tyo-1"), pair("fra-1", "sin-1"), pair("lax-1", "sin-1"),
            pair("fra-1", "sin-1", "ihc-1"), pair("fra-1", "sin-1", "ihc-2"),
        )
        click(hasContentDescription("Сменить сервер"))
        // Switching from frankfurt moves the stored direct node to tyo-1 and records that the
        // choice was manual.
        until { choices.getString("directNode", null) == "tyo-1" && choices.getBoolean("directManualSelection", false) }

        // Opens the route choice labelled label, taps the option for value, then waits until the
        // preferences hold value under key.
        fun pick(label: String, value: String, key: String) {
            click(hasTestTag("route-choice-$label"))
            click(hasTestTag("route-option-$label-$value"))
            until { choices.getString(key, null) == value }
        }
        click(hasText("Маршрутный"))
        click(hasTestTag("website-settings"))
        pick("Выход", "sin-1", "exit")
        pick("Вход", "lax-1", "entry")
        click(hasTestTag("website-close-settings"))
        click(hasText("Скрытый"))
        click(hasTestTag("website-settings"))
        pick("Промежуточный узел", "ihc-2", "relay")
    }

    /**
     * Takes the last node of the public catalogue. Picking it must store its id as the direct node
     * and close the catalogue sheet.
     */
    @Test
    fun publicCatalogueSheetSelectsANode() {
        start(frankfurt)
        val node = activity.meshAccess.publicCatalogue.nodes.last()
        pickInCatalogue(node.name)
        until { choices.getString("directNode", null) == node.id && !shown(hasText("Серверы Мелиссы")) }
    }
}
