package com.pelvorix.vpn.core

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import com.pelvorix.vpn.connection.ConnectionCandidate
import com.pelvorix.vpn.connection.ConnectionPreferences
import com.pelvorix.vpn.connection.PhysicalNetworkSnapshots
import com.pelvorix.vpn.connection.VpnDisclosurePolicy
import com.pelvorix.vpn.connection.WarmRecoveryResult
import com.pelvorix.vpn.data.model.ProtocolConfig
import com.pelvorix.vpn.data.model.ProtocolType
import com.pelvorix.vpn.data.model.ServerConfig
import com.pelvorix.vpn.testing.StandInServer
import com.pelvorix.vpn.testing.TestHost
import java.io.File
import java.net.Socket
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.CompletableFuture
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

/**
 * The proxy VPN service with its transport slots, as the main process's ProxyEngineClient drives
 * it: the host (Robolectric) creates the services that the app binds, the Xray and extra-transport
 * stand-ins carry the probes to the stand-in exit lookup.
 */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class HotReserveTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)
    private val wifi = connectivity.allNetworks.first {
        connectivity.getNetworkCapabilities(it)!!.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }
    private val link = LinkProperties().apply { interfaceName = "wlan0" }
    private val services = mutableListOf<ServiceController<out Service>>()
    private lateinit var proxy: ProxyVpnService
    private lateinit var engine: ProxyEngineClient

    private val certificate = File(TestHost.stubs, "server/ca.pem").readText()

    /** A mesh route into tyo-1 entering at [entry], whose host is one of that node's addresses. */
    private fun route(entry: String, host: String, type: ProtocolType = ProtocolType.VLESS_XHTTP): ConnectionCandidate {
        val settings = if (type == ProtocolType.VLESS_XHTTP) {
            mapOf("uuid" to UUID.nameUUIDFromBytes(entry.toByteArray()).toString(), "path" to "/mesh",
                "certificatePem" to certificate, "serverName" to "vpn-gateway.example")
        } else {
            mapOf("username" to "mesh", "password" to entry)
        }
        val transport = ProtocolConfig(type, 443, true, configJson = com.google.gson.Gson().toJson(settings),
            meshEntryId = entry, meshExitId = "tyo-1")
        return ConnectionCandidate(ServerConfig("$entry-tyo-1", "$entry → tyo-1", host, 1, listOf(transport)), transport)
    }

    private val primary = route("fra-1", "203.0.113.3")
    private val reserves = listOf(route("ch-1", "203.0.113.24"), route("pl-1", "203.0.113.33", ProtocolType.MIERU))

    private fun <T : Service> bound(type: Class<T>, action: String): T =
        Robolectric.buildService(type).create().also { services += it }.get().also {
            val intent = Intent(app, type).setAction(action)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, type), it.onBind(intent))
        }

    @Before
    fun host() {
        TestHost.install()
        StandInServer.start()
        StandInServer.reset()
        StandInServer.exitAddress(EXIT)
        ShadowVpnService.setPrepareResult(null)
        shadowOf(connectivity).setNetworkCapabilities(
            wifi,
            NetworkCapabilities.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                .build(),
        )
        shadowOf(connectivity).setLinkProperties(wifi, link)
        proxy = bound(ProxyVpnService::class.java, ProxyVpnService.CONTROL)
        listOf(TransportSlot0Service::class.java, TransportSlot1Service::class.java, TransportSlot2Service::class.java)
            .forEach { bound(it, TransportSlotService.CONTROL) }
        engine = ProxyEngineClient(app)
    }

    @After
    fun stop() {
        runCatching { onMain { engine.disconnect() } }
        services.reversed().forEach { runCatching { it.destroy() } }
    }

    /** Runs [block] off the main thread while the main looper, where replies arrive, is pumped. */
    @OptIn(DelicateCoroutinesApi::class)
    private fun <T> onMain(block: suspend CoroutineScope.() -> T): T {
        val result = CompletableFuture<T>()
        GlobalScope.launch(Dispatchers.IO) {
            runCatching { block() }.fold(result::complete, result::completeExceptionally)
        }
        until { result.isDone }
        return result.get()
    }

    private fun until(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun connect(reserveCount: Int) = onMain {
        engine.connect(primary, listOf(primary) + reserves, reserveCount)
    }

    /** Asks the exit lookup as the TUN's core does: VLESS to the switch gateway, then TLS. */
    private fun exitThroughGateway(): String {
        val gateway = requireNotNull(proxy.switchGateway)
        val uuid = UUID.fromString(gateway.uuid)
        val host = "api.ipify.org".toByteArray()
        Socket("127.0.0.1", gateway.port).use { socket ->
            socket.soTimeout = 10_000
            socket.getOutputStream().write(
                byteArrayOf(0) + ByteBuffer.allocate(16).putLong(uuid.mostSignificantBits)
                    .putLong(uuid.leastSignificantBits).array() +
                    byteArrayOf(0, 1, 1, -69, 2, host.size.toByte()) + host,
            )
            assertEquals(0, socket.getInputStream().read())
            assertEquals(0, socket.getInputStream().read())
            val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
            (factory.createSocket(socket, "api.ipify.org", 443, true) as SSLSocket).use { tls ->
                tls.outputStream.write("GET / HTTP/1.1\r\nHost: api.ipify.org\r\nConnection: close\r\n\r\n".toByteArray())
                return ReserveHttpResponse.ipv4(tls.inputStream)
            }
        }
    }

    @Test
    fun poolFillsTheRequestedSlotsAndTheTunnelLeavesThroughThem() {
        connect(reserveCount = 2)
        until { engine.readyReserves == 2 }
        assertEquals(primary.key, engine.selectedCandidate?.key)
        assertEquals(2, engine.requestedReserves)
        assertTrue(engine.running)
        assertEquals(EXIT, exitThroughGateway())
    }

    @Test
    fun warmRecoveryMovesTheFailedPrimaryToAReadyReserve() {
        connect(reserveCount = 1)
        until { engine.readyReserves == 1 }
        // The main process's key for the network, from its own snapshots as ConnectionChecker keeps them.
        val network = PhysicalNetworkSnapshots(connectivity).apply { start() }.current()!!.key
        val result = onMain {
            engine.recoverWithReserve(primary.key, network, SystemClock.elapsedRealtime() + 20_000)
        }
        assertEquals(WarmRecoveryResult.RECOVERED, result)
        assertTrue(engine.selectedCandidate?.key in reserves.map { it.key })
        assertEquals(EXIT, exitThroughGateway())
    }

    @Test
    fun revokedVpnStopsTheProxyAndTellsTheEngine() {
        connect(reserveCount = 0)
        proxy.onRevoke()
        until { !engine.running }
        assertEquals("vpn_revoked", engine.lastProtectionLoss)
        assertNull(proxy.tun)
        assertNull(proxy.reservePool)
    }

    @Test
    fun routeGuardKeepsTheTunnelWithoutATransport() {
        connect(reserveCount = 0)
        onMain { engine.guard() }
        assertTrue(engine.blocking)
        assertNotNull(proxy.tun)
        assertFalse(proxy.coreStarted)
        onMain { engine.disconnect(releaseGuard = false) }
        assertNotNull(proxy.tun)
        onMain { engine.disconnect() }
        assertNull(proxy.tun)
    }

    @Test
    fun stickyRestartRestoresOnlyARequestedConnection() {
        val controller = services.first() as ServiceController<*>
        controller.startCommand(0, 1)
        until { shadowOf(controller.get() as Service).isStoppedBySelf }
        assertNull(proxy.tun)

        ConnectionPreferences(app).rememberConnectionRequested(true)
        app.getSharedPreferences("permission_prompts", Context.MODE_PRIVATE).edit()
            .putBoolean(VpnDisclosurePolicy.STORE_ACCEPTANCE_KEY, true).commit()
        controller.startCommand(0, 2)
        var restore: Intent? = null
        until {
            restore = generateSequence { shadowOf(app).nextStartedService }
                .firstOrNull { it.action == "com.pelvorix.vpn.RESTORE" }
            restore != null
        }
        assertEquals(MelissaVpnService::class.java.name, restore!!.component?.className)
        assertTrue(proxy.blocking)
        assertNotNull(proxy.tun)
    }

    private companion object {
        /** One of tyo-1's addresses: every route here leaves there. */
        const val EXIT = "203.0.113.5"
    }
}
