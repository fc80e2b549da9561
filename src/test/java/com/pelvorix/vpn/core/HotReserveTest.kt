package com.pelvorix.vpn.core

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.VpnService
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.pelvorix.vpn.connection.ConnectionPreferences
import com.pelvorix.vpn.connection.HotReservePool
import com.pelvorix.vpn.connection.WarmRecoveryResult
import com.pelvorix.vpn.data.model.ProtocolConfig
import com.pelvorix.vpn.data.model.ProtocolType
import com.pelvorix.vpn.data.model.ServerConfig
import com.pelvorix.vpn.mesh.MeshPairCatalogue
import com.pelvorix.vpn.testing.StandInServer
import com.pelvorix.vpn.testing.TestHost
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.backend.GoBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Hot reserves, recovery, restore and revocation through the app's own services: the test plays
 * Android's part, creating the services that the app starts or binds, on a device with one
 * validated Wi-Fi network. The Xray and extra-transport stand-ins carry each probe along its
 * route, so the stand-in exit lookup sees the route's exit.
 */
@RunWith(RobolectricTestRunner::class)
class HotReserveTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)
    private lateinit var wifi: Network
    private val services = mutableListOf<ServiceController<out Service>>()
    private lateinit var vpnService: ServiceController<MelissaVpnService>
    private lateinit var proxyController: ServiceController<ProxyVpnService>
    private val proxy get() = proxyController.get()
    private val preferences = ConnectionPreferences(app)
    private var startId = 0

    @Before
    fun device() {
        TestHost.install()
        StandInServer.start()
        StandInServer.reset()
        wifi = TestHost.validatedWifi()
        proxyController = TestHost.readyToConnect(services)
        vpnService = Robolectric.buildService(MelissaVpnService::class.java).create().also { services += it }
    }

    @After
    fun stop() {
        services.reversed().forEach { runCatching { it.destroy() } }
    }

    private val manager get() = vpnService.get().manager

    private fun command(action: String?, extras: Intent.() -> Unit = {}) = command(
        Intent(app, MelissaVpnService::class.java).setAction(action).apply(extras),
    )

    private fun command(intent: Intent) {
        vpnService.withIntent(intent).startCommand(0, ++startId)
    }

    /** Runs the main looper, its clock moving [step] ms a round, until [condition] holds. */
    private fun await(step: Long = 20, condition: (VpnStatus) -> Boolean): VpnStatus =
        TestHost.poll({ manager.status.value }, step, condition)

    /** The services that the app asked Android to start since the last call. */
    private fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedService }.toList()

    private fun transport(type: ProtocolType = ProtocolType.VLESS_XHTTP) = ProtocolConfig(
        type, 443, true,
        configJson = Gson().toJson(
            mapOf(
                "uuid" to "2f1c6c3e-4b6e-4a53-9a55-3c0b1f5e7d21", "path" to "/x", "username" to "mesh", "password" to "secret",
                "serverName" to "vpn-gateway.example",
                "certificatePem" to File(TestHost.stubs, "server/ca.pem").readText(),
            ),
        ),
    )

    /** Stores a server as the catalogue does and gives its id. */
    private fun server(name: String, host: String, transport: ProtocolConfig): String = runBlocking {
        vpnService.get().repository.saveServer(ServerConfig("", name, host, 1, listOf(transport))).toString()
    }

    private fun connect(id: String): VpnStatus {
        command(MelissaVpnService.ACTION_CONNECT) { putExtra(MelissaVpnService.EXTRA_SERVER_ID, id.toLong()) }
        return await { it.internetReady && it.serverId == id }
    }

    /**
     * The AmneziaWG routes to tyo-1 without a relay that the catalogue offers, by entry, loaded as
     * "Обновить подключения" loads them.
     */
    private fun routesToTokyo(): Map<String, String> = runBlocking {
        vpnService.get().meshAccess.refresh({})
        vpnService.get().repository.getServers().mapNotNull { server ->
            MeshPairCatalogue.pair(server)?.takeIf { it.exit == "tyo-1" && it.relay == null }?.let { it.entry to server.id }
        }.toMap()
    }

    @Test
    fun poolFillsTheSlotsTheReserveSettingAsksFor() {
        val primary = routesToTokyo().getValue("fra-1")
        preferences.rememberReserveCount(2)
        val first = connect(primary)
        assertEquals(2, first.requestedReserves)
        assertEquals(2, await { it.readyReserves == 2 }.readyReserveRoutes.size)

        // With the setting at 0 the next connection keeps none.
        preferences.rememberReserveCount(0)
        command(MelissaVpnService.ACTION_CONNECT_PAIR) { putExtra(MelissaVpnService.EXTRA_SERVER_ID, primary.toLong()) }
        val second = await { it.internetReady && it.connectedSince != first.connectedSince }
        assertEquals(0, second.requestedReserves)
        assertEquals(0, second.readyReserves)
    }

    @Test
    fun aFailedPrimaryMovesToAReadyReserve() {
        val routes = routesToTokyo()
        val primary = routes.getValue("fra-1")
        val reserves = routes.values - primary
        preferences.rememberReserveCount(2)
        connect(primary)
        await { it.readyReserves == 2 }
        // Android reports the primary's transport slot (the first one bound) gone: the pool moves on.
        shadowOf(app).boundServiceConnections.first { it.javaClass.name.startsWith(TransportSlotClient::class.java.name) }
            .onServiceDisconnected(ComponentName(app, TransportSlot0Service::class.java))
        val first = await { it.serverId in reserves && it.internetReady && it.readyReserves >= 1 }.serverId

        // The warm recovery that a confirmed failure asks the proxy for moves to the other reserve.
        val network = requireNotNull(vpnService.get().checker.networkKey())
        val failed = requireNotNull(manager.currentCandidate()).key
        assertEquals(WarmRecoveryResult.RECOVERED, onMain { manager.recoverWithReserve(failed, network, SystemClock.elapsedRealtime() + 20_000) })
        assertEquals(reserves.single { it != first }, await { it.internetReady }.serverId)
    }

    /** Runs [block] off the main thread while the main looper, where replies arrive, runs (its clock held). */
    @OptIn(DelicateCoroutinesApi::class)
    private fun <T> onMain(block: suspend () -> T): T {
        val result = GlobalScope.async(Dispatchers.IO) { block() }
        while (!result.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return runBlocking { result.await() }
    }

    @Test
    fun revokedVpnStopsTheConnection() {
        preferences.rememberReserveCount(0)
        connect(server("A", EXIT, transport()))
        proxy.onRevoke()
        // The stop shows the withdrawn permission, and nothing is left to restore.
        val stopped = await { it.state == VpnState.ERROR }
        assertEquals("Разрешение ВЧС отозвано. Откройте Мелисса ВЧС и подключитесь снова.", stopped.error)
        assertFalse(preferences.connectionRequested())
        assertNull(preferences.requestedDirect())
        assertNull(proxy.tun)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(vpnService.get()).isStoppedBySelf)
    }

    @Test
    fun screenOnAndNetworkChangeRunHealthChecks() {
        preferences.rememberReserveCount(0)
        val connected = connect(server("A", EXIT, transport()))
        val probes = { StandInServer.requests().count { it["path"].asString == "/generate_204" } }
        // With the looper's clock held no timed check falls due, so only the wake asks again.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(1_000)
        shadowOf(Looper.getMainLooper()).idle()
        val before = probes()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        await(step = 0) { probes() > before }
        assertTrue(vpnService.get().journal.snapshot().any { it.event == "screen_wake" })

        // Another address on the same Wi-Fi: the session reconnects on the new network.
        val moved = LinkProperties().apply { interfaceName = "wlan1" }
        shadowOf(connectivity).setLinkProperties(wifi, moved)
        shadowOf(connectivity).networkCallbacks.forEach { it.onLinkPropertiesChanged(wifi, moved) }
        val reconnected = await { it.internetReady && it.connectedSince != connected.connectedSince }
        assertEquals(connected.serverId, reconnected.serverId)
    }

    @Test
    fun upgradeMovesToThePairAndRestoreReturnsToIt() {
        preferences.rememberReserveCount(0)
        // tyo-1 as a direct node, and the pair entering at fra-1 on the same host with tyo-1 as exit.
        val direct = server("tyo-1", EXIT, transport().copy(directNodeId = "tyo-1"))
        val pair = server("fra-1 → tyo-1", EXIT, transport().copy(meshEntryId = "fra-1", meshExitId = "tyo-1"))
        connect(direct)
        command(MelissaVpnService.ACTION_UPGRADE_PAIR) { putExtra(MelissaVpnService.EXTRA_SERVER_ID, pair.toLong()) }
        var move: Intent? = null
        await { move = started().firstOrNull { it.action == MelissaVpnService.ACTION_CONNECT_PAIR }; move != null }
        command(move!!)
        val upgraded = await { it.internetReady && it.serverId == pair }

        // The service starts again, as after the app is replaced: RESTORE goes back to the pair.
        vpnService.destroy()
        vpnService = Robolectric.buildService(MelissaVpnService::class.java).create().also { services += it }
        command(MelissaVpnService.ACTION_RESTORE)
        val restored = await { it.internetReady && it.connectedSince != upgraded.connectedSince }
        assertEquals(pair, restored.serverId)
    }

    @Test
    fun restoreIsAskedForByTheReceiverTheStickyRestartAndAlwaysOn() {
        preferences.rememberReserveCount(0)
        val id = server("A", EXIT, transport())
        preferences.rememberConnectionRequested(true)
        started()
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        // The proxy service restarted by Android without an intent holds the tunnel and asks back.
        proxyController.startCommand(0, 1)
        Robolectric.buildService(GoBackend.VpnService::class.java, Intent(VpnService.SERVICE_INTERFACE))
            .create().also { services += it }.startCommand(0, 1)
        var restores = emptyList<Intent>()
        await {
            restores += started().filter { it.action == MelissaVpnService.ACTION_RESTORE }
            restores.size >= 3
        }
        assertTrue(restores.all { it.component?.className == MelissaVpnService::class.java.name })
        assertTrue(proxy.blocking)
        assertNotNull(proxy.tun)
        restores.forEach(::command)
        assertEquals(id, await { it.internetReady }.serverId)
    }

    @Test
    fun routeGuardHoldsTheTunnelWhenASwitchFindsNoRoute() {
        preferences.rememberReserveCount(0)
        connect(server("A", EXIT, transport()))
        // No server offers the chosen protocol: the session ends, and the live route's guard stays.
        command(MelissaVpnService.ACTION_SWITCH_PROTOCOL) {
            putExtra(MelissaVpnService.EXTRA_PROTOCOL_CHOICE, ProtocolType.HYSTERIA2.name)
        }
        assertTrue(await { it.state == VpnState.DISCONNECTED }.guardActive)
        assertTrue(proxy.blocking)
        assertNotNull(proxy.tun)
        assertFalse(proxy.coreStarted)

        command(MelissaVpnService.ACTION_DISCONNECT)
        await { it.state == VpnState.DISCONNECTED && !it.guardActive }
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(proxy.tun)
    }

    @Test
    fun aPoolWhoseStartIsCancelledWhileProbingStillDisposesItsSlot() = runBlocking {
        val disposed = mutableListOf<Int>()
        val probing = CompletableDeferred<Unit>()
        val pool = HotReservePool<String, String>(
            listOf("fra-1"), { it }, 0, { "wifi" }, { 0L },
            prepare = { _, candidate -> candidate },
            probe = { _, _ -> probing.complete(Unit); awaitCancellation() },
            dispose = { disposed += it },
        )
        val start = launch(Dispatchers.IO) { pool.start("fra-1", this) }
        probing.await()
        start.cancelAndJoin()
        assertEquals(listOf(0), disposed)
    }

    private companion object {
        /** One of tyo-1's addresses, where the servers that these tests store stand. */
        const val EXIT = "203.0.113.5"
    }
}
