package com.pelvorix.vpn.core

import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pelvorix.vpn.connection.ConnectionCandidate
import com.pelvorix.vpn.connection.ConnectionPreferences
import com.pelvorix.vpn.data.model.ProtocolConfig
import com.pelvorix.vpn.data.model.ProtocolType
import com.pelvorix.vpn.data.model.ServerConfig
import com.pelvorix.vpn.testing.ShadowLocalServerSocket
import com.pelvorix.vpn.testing.StandInServer
import com.pelvorix.vpn.testing.TestHost
import java.io.File
import java.io.FileDescriptor
import java.io.PrintWriter
import java.io.StringWriter
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

/**
 * The connection jobs through the app's own services, from the commands that the UI, the tile and
 * the notification send: the test plays Android's part, creating the services that the app starts
 * or binds, on a device with one validated network.
 */
@RunWith(RobolectricTestRunner::class)
class ConnectionServiceJobsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val services = mutableListOf<ServiceController<out Service>>()
    private lateinit var vpnService: ServiceController<MelissaVpnService>
    private lateinit var proxy: ProxyVpnService
    private var startId = 0

    @Before
    fun device() {
        TestHost.install()
        StandInServer.start()
        StandInServer.reset()
        TestHost.validatedWifi()
        // No hot reserves.
        ConnectionPreferences(app).rememberReserveCount(0)
        proxy = TestHost.readyToConnect(services).get()
        vpnService = Robolectric.buildService(MelissaVpnService::class.java).create().also { services += it }
    }

    @After
    fun stop() {
        services.reversed().forEach { runCatching { it.destroy() } }
    }

    private val manager get() = vpnService.get().manager

    private fun command(action: String, extras: Intent.() -> Unit = {}) {
        vpnService.withIntent(Intent(app, MelissaVpnService::class.java).setAction(action).apply(extras))
            .startCommand(0, ++startId)
    }

    private fun await(condition: (VpnStatus) -> Boolean): VpnStatus = TestHost.poll({ manager.status.value }, done = condition)

    private fun server(name: String, vararg types: ProtocolType): Long = runBlocking {
        val settings = mapOf(
            "uuid" to "2f1c6c3e-4b6e-4a53-9a55-3c0b1f5e7d21", "path" to "/x", "password" to "secret",
            "serverName" to "vpn-gateway.example",
            "certificatePem" to File(TestHost.stubs, "server/ca.pem").readText(),
        )
        vpnService.get().repository.saveServer(
            ServerConfig(
                "", name, HOST, 1,
                types.map { ProtocolConfig(it, 443, true, configJson = Gson().toJson(settings)) },
            )
        )
    }

    @Test
    fun connectReachesTheInternetAndDisconnectStopsTheServices() {
        val id = server("A", ProtocolType.VLESS_XHTTP)
        command(MelissaVpnService.ACTION_CONNECT) { putExtra(MelissaVpnService.EXTRA_SERVER_ID, id) }
        assertEquals(id.toString(), await { it.state == VpnState.CONNECTED }.serverId)
        assertNotNull(proxy.tun)
        await { it.internetReady }
        // The ongoing notification shows the status and offers the disconnect.
        shadowOf(Looper.getMainLooper()).idle()
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)
        assertEquals("Подключено к сети", notification.extras.getCharSequence("android.text").toString())
        val disconnect = notification.actions.single()
        assertEquals("Отключить", disconnect.title.toString())
        assertEquals(MelissaVpnService.ACTION_DISCONNECT, shadowOf(disconnect.actionIntent).savedIntent.action)

        command(MelissaVpnService.ACTION_DISCONNECT)
        await { it.state == VpnState.DISCONNECTED }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(vpnService.get()).isStoppedBySelf)
        val stopped = generateSequence { shadowOf(app).nextStoppedService }.map { it.component?.className }.toList()
        assertTrue(ProxyVpnService::class.java.name in stopped)
    }

    @Test
    fun extraTransportWithoutItsPasswordFailsAndLeavesNoProtectSocketOpen() {
        val open = ShadowLocalServerSocket.open.get()
        val anytls = ProtocolConfig(ProtocolType.ANYTLS, 443, true, configJson = "{}")
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { ExtraTransport(proxy).start(ConnectionCandidate(ServerConfig("", "A", HOST, 1, listOf(anytls)), anytls)) }
        }
        assertEquals(open, ShadowLocalServerSocket.open.get())
    }

    @Test
    fun switchProtocolUsesTheChosenOneAndSwitchMovesToAnotherServer() {
        val first = server("A", ProtocolType.VLESS_XHTTP, ProtocolType.HYSTERIA2)
        val second = server("B", ProtocolType.VLESS_XHTTP)
        command(MelissaVpnService.ACTION_CONNECT) { putExtra(MelissaVpnService.EXTRA_SERVER_ID, first) }
        val connected = await { it.internetReady }
        assertEquals(first.toString(), connected.serverId)

        val other = if (connected.protocol == ProtocolType.HYSTERIA2) ProtocolType.VLESS_XHTTP else ProtocolType.HYSTERIA2
        command(MelissaVpnService.ACTION_SWITCH_PROTOCOL) {
            putExtra(MelissaVpnService.EXTRA_SERVER_ID, first)
            putExtra(MelissaVpnService.EXTRA_PROTOCOL_CHOICE, other.name)
        }
        assertEquals(first.toString(), await { it.internetReady && it.protocol == other }.serverId)
        assertEquals(other, manager.testProtocol.value)

        // Both servers share the address that the stand-in reports as the exit, so only the switch
        // tells them apart.
        command(MelissaVpnService.ACTION_SWITCH)
        assertEquals(second.toString(), await { it.internetReady && it.serverId != first.toString() }.serverId)
    }

    @Test
    fun withdrawnPermissionEndsInTheErrorTheServiceGives() {
        server("A", ProtocolType.VLESS_XHTTP)
        ShadowVpnService.setPrepareResult(Intent())
        command(MelissaVpnService.ACTION_CONNECT)
        val failed = await { it.state == VpnState.ERROR }
        assertEquals("Разрешение ВЧС отозвано. Откройте Мелисса ВЧС и подключитесь снова.", failed.error)
        assertTrue(shadowOf(vpnService.get()).isStoppedBySelf)
    }

    /** What dumpsys prints for [service] given [args], as the JSON it writes. */
    private fun dump(service: Service, vararg args: String): JsonObject = StringWriter().also {
        Service::class.java.getDeclaredMethod("dump", FileDescriptor::class.java, PrintWriter::class.java, Array<String>::class.java)
            .apply { isAccessible = true }.invoke(service, FileDescriptor(), PrintWriter(it, true), args)
    }.let { JsonParser.parseString(it.toString()).asJsonObject }

    @Test
    fun vpnServiceDumpShowsTheConnectionAndVerifiesTheExit() {
        val id = server("A", ProtocolType.VLESS_XHTTP)
        command(MelissaVpnService.ACTION_CONNECT) { putExtra(MelissaVpnService.EXTRA_SERVER_ID, id) }
        await { it.internetReady }
        val plain = dump(vpnService.get())
        assertEquals("CONNECTED", plain["state"].asString)
        assertEquals(id.toString(), plain["serverId"].asString)
        assertEquals(0, plain["exitCheck"].asJsonObject.size())
        assertTrue(plain["connectionJournal"].toString().contains("service_started"))

        assertEquals("running", dump(vpnService.get(), "verify-exit")["exitCheck"].asJsonObject["state"].asString)
        val checked = TestHost.poll({ dump(vpnService.get())["exitCheck"].asJsonObject }) { it["state"].asString != "running" }
        assertEquals("succeeded", checked["state"].asString)
        assertEquals(HOST, checked["ipv4"].asString)
    }

    @Test
    fun proxyServiceDumpShowsTheProbeAndRunsTheRoutingProbe() {
        val id = server("A", ProtocolType.VLESS_XHTTP)
        command(MelissaVpnService.ACTION_CONNECT) { putExtra(MelissaVpnService.EXTRA_SERVER_ID, id) }
        await { it.internetReady }
        val plain = dump(proxy)
        assertEquals("idle", plain["routingProbe"].asJsonObject["state"].asString)
        assertTrue(plain["physicalNetworkPresent"].asBoolean)

        assertNotNull(dump(proxy, "verify-routing")["routingProbe"].asJsonObject["nonce"])
        val probe = TestHost.poll({ dump(proxy)["routingProbe"].asJsonObject }) { !it["running"].asBoolean }
        // probe.gateway.example resolves to the stand-in, not the expected server, so neither path
        // fetches; the resolvers (pointed at the stand-in) answer NXDOMAIN for example.com.
        assertEquals(listOf("unexpected_target", "unexpected_target"), probe["http"].asJsonArray.map { it.asJsonObject["state"].asString })
        assertEquals(List(4) { 3 }, probe["dns"].asJsonArray.map { it.asJsonObject["rcode"].asInt })
        assertEquals("completed", probe["state"].asString)
    }

    private companion object {
        // A documentation address (TEST-NET-3): the Xray stand-in never connects to it.
        const val HOST = "203.0.113.77"
    }
}
