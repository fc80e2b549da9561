package com.pelvorix.vpn.mesh

import android.app.Service
import android.content.Context
import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import com.pelvorix.vpn.access.AccessException
import com.pelvorix.vpn.core.MelissaVpnService
import com.pelvorix.vpn.data.model.ProtocolType
import com.pelvorix.vpn.data.repository.ServerRepository
import com.pelvorix.vpn.testing.StandInServer
import com.pelvorix.vpn.testing.TestHost
import com.pelvorix.vpn.ui.MainActivity
import com.pelvorix.vpn.ui.screens.ClientAccessViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class MeshAccessTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var repository: ServerRepository
    private lateinit var mesh: MeshAccessCoordinator
    private lateinit var fleet: FleetStateStore
    private val services = mutableListOf<ServiceController<out Service>>()
    private lateinit var vpnService: ServiceController<MelissaVpnService>

    @Before
    fun wire() {
        TestHost.install()
        StandInServer.start()
        StandInServer.reset()
        // The device's Wi-Fi is up: the physical network that the catalogue and activation use.
        TestHost.validatedWifi()
        // The parts as the app's component hands them to its VPN service.
        vpnService = Robolectric.buildService(MelissaVpnService::class.java).create().also { services += it }
        val service = vpnService.get()
        // These must be the service's own instances so the tests see the same state the service
        // uses.
        repository = service.repository
        mesh = service.meshAccess
        fleet = service.fleetState
    }

    @After
    fun stop() {
        // Reverse order, and each destroy is wrapped so one failure does not skip the rest.
        services.reversed().forEach { runCatching { it.destroy() } }
    }

    // The provider paths seen from the [from]th request on (other requests to the server are left out).
    private fun paths(from: Int = 0) = StandInServer.requests().drop(from).map { it["path"].asString }.filter { it.startsWith("/v1/") }

    /**
     * Turns each stored profile into a route label: a direct node ID, or "entry>exit" for a mesh
     * pair. A profile that is neither makes the non-null assertion fail.
     */
    private fun routes() = runBlocking { repository.getServers() }
        .map { server -> DirectCatalogue.node(server)?.id ?: MeshPairCatalogue.pair(server)!!.let { "${it.entry}>${it.exit}" } }
        .toSet()

    @Test
    fun activationStoresADirectProfileForTheChosenNode() = runBlocking {
        // Returns 1 and stores exactly one profile.
        assertEquals(1, mesh.activate({}, "fr-1"))
        val stored = repository.getServers().single()
        assertEquals(DirectNode("fr-1", "Лион"), DirectCatalogue.node(stored))
        // The public route answered, so no node address was called.
        assertEquals(listOf("/v1/free/activate"), paths())
    }

    @Test
    fun connectedRefreshStoresWhatIsOfferedAndAManualOneDropsWhatIsNoLonger() {
        runBlocking { mesh.activate({}, "fra-1") }
        // Connected on the activated profile, with VPN permission and the disclosure accepted.
        TestHost.readyToConnect(services)
        // Connects on the single activated profile, whose string ID is turned back into the Long
        // the intent expects.
        vpnService.withIntent(Intent(context, MelissaVpnService::class.java).setAction(MelissaVpnService.ACTION_CONNECT_DIRECT)
            .putExtra(MelissaVpnService.EXTRA_SERVER_ID, runBlocking { repository.getServers() }.single().id.toLong())).startCommand(0, 1)
        // The background work starts after connecting. It is polled at 1000-step intervals until
        // it reports success.
        assertEquals("succeeded", TestHost.poll({ mesh.backgroundState }, step = 1_000) { it == "succeeded" })
        val entries = listOf("fra-1", "ihc-1", "lax-1")
        // The direct "fra-1" profile plus 3 entries times 2 exits gives 7 routes.
        assertEquals(setOf("fra-1") + entries.flatMap { listOf("$it>tyo-1", "$it>sin-1") }, routes())
        // The settings' "Обновить подключения" while connected.
        StandInServer.unavailable("sin-1")
        assertEquals(7, runBlocking { mesh.refresh({}) })
        assertEquals(setOf("fra-1") + entries.map { "$it>tyo-1" }, routes())
        assertEquals("public", mesh.directoryDiagnostic)
    }

    @Test
    fun adminRefreshRegistersWithEachDirectoryServerAndSavesItsAccess() {
        // The main screen's access view model runs the refresh through the app's component.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val access = ViewModelProvider(screen.get())[ClientAccessViewModel::class.java]
        access.refresh()
        // A zero step polls continuously until the view model is idle, with either the completion
        // message or an error.
        TestHost.poll({ access.uiState.value }, step = 0) { !it.busy && (it.message?.startsWith("Обновление адресов завершено") == true || it.error != null) }
        // Collects the server ID from each register request's body.
        val directory = StandInServer.requests().filter { it["path"].asString == "/v1/register" }
            .map { JsonParser.parseString(it["body"].asString).asJsonObject["serverId"].asString }
        // The message reports every registration as successful, so the numerator equals the total.
        assertEquals("Обновление адресов завершено.\nНастройки обновлены: ${directory.size} из ${directory.size}.", access.uiState.value.message)
        // Six distinct directory servers were registered.
        assertEquals(6, directory.toSet().size)
        // Each server's transports give direct access to its node.
        val saved = runBlocking { repository.getServers() }.filter { server -> server.protocols.map { it.type } == listOf(ProtocolType.VLESS_XHTTP, ProtocolType.HYSTERIA2) }
        assertEquals(setOf("fra-1", "tyo-1", "sin-1", "lax-1", "ihc-1", "ihc-2"), saved.mapNotNull { DirectCatalogue.node(it)?.id }.toSet())
        // Destroyed, so its screen's compositions don't outlive the test.
        screen.destroy()
    }

    @Test
    fun fleetStateIsStoredAfterARefresh() = runBlocking {
        fleet.refreshAfterConnect()
        assertEquals(0.0, fleet.pressures()["203.0.113.3"])
        assertEquals("fra-1", fleet.groups()["203.0.113.3"])
    }

    @Test
    fun guestAnswerLoadsTheBootstrapCatalogueAndRateLimitWaitsAMinute() = runBlocking {
        mesh.activate({}, "fra-1")
        // Records the request count so the later path checks see only new requests.
        var seen = StandInServer.requests().size
        // A 409 from activation is the guest answer.
        StandInServer.fail("/v1/free/activate", 409)
        // The guest answer leads to the bootstrap catalogue, whose direct profile is kept.
        assertEquals(1, mesh.activate({}, "tyo-1"))
        assertEquals(listOf("/v1/free/activate", "/v1/free/register"), paths(seen))
        // The fallback registration asks for the bootstrap catalogue only.
        assertTrue(StandInServer.requests().last { it["path"].asString == "/v1/free/register" }["body"].asString.contains("\"bootstrapOnly\":true"))
        // The guest outcome is remembered in shared preferences.
        assertTrue(context.getSharedPreferences("mesh_choices", Context.MODE_PRIVATE).getBoolean("guest", false))

        seen = StandInServer.requests().size
        // A 429 means rate limited. The coordinator turns it into a retryable error with a 60,000
        // ms wait, one minute.
        StandInServer.fail("/v1/free/activate", 429)
        val limited = assertThrows(AccessException::class.java) { runBlocking { mesh.activate({}, "tyo-1") } }
        assertEquals(true to 60_000L, limited.retryable to limited.retryAfterMillis)
        // No node address is tried while the service asks to wait.
        assertEquals(listOf("/v1/free/activate"), paths(seen))
    }

    @Test
    fun malformedAnswersAreRefusedAndStoreNothing() = runBlocking {
        // A malformed activation answer fails before any other provider path is tried.
        StandInServer.malformed("/v1/free/activate")
        assertThrows(Exception::class.java) { runBlocking { mesh.activate({}, "fr-1") } }
        assertEquals(listOf("/v1/free/activate"), paths())
        StandInServer.malformed("/v1/free/register")
        StandInServer.malformed("/v1/mesh/register-public")
        // The refresh fails with both registration endpoints malformed, and the repository stays
        // empty.
        assertThrows(Exception::class.java) { runBlocking { mesh.refresh({}) } }
        assertTrue(repository.getServers().isEmpty())
    }
}
