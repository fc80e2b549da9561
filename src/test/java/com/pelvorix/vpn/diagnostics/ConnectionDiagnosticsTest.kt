package com.pelvorix.vpn.diagnostics

import android.app.Application
import android.app.Service
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pelvorix.vpn.connection.ConnectionPreferences
import com.pelvorix.vpn.core.MelissaVpnService
import com.pelvorix.vpn.core.VpnState
import com.pelvorix.vpn.data.model.ProtocolConfig
import com.pelvorix.vpn.data.model.ProtocolType
import com.pelvorix.vpn.data.model.ServerConfig
import com.pelvorix.vpn.testing.StandInServer
import com.pelvorix.vpn.testing.TestHost
import com.pelvorix.vpn.ui.screens.DiagnosticsPermissionPrompt
import java.io.File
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
import org.robolectric.android.controller.ServiceController

/**
 * A connection's diagnostics, from the first start's offer to the stand-in server: the test gives
 * or refuses consent on the offer, then connects and disconnects through the app's own services.
 */
@RunWith(RobolectricTestRunner::class)
class ConnectionDiagnosticsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The diagnostics queue on disk, read back through DiagnosticsJson.
     */
    private val stored = File(app.noBackupFilesDir, "connection-diagnostics-v1.json")
    /**
     * Every service built for a test, destroyed in reverse order of creation in stop.
     */
    private val services = mutableListOf<ServiceController<out Service>>()
    private lateinit var vpnService: ServiceController<MelissaVpnService>
    /**
     * Incremented before each start command, so the first command gets ID 1 and each later one a
     * new ID.
     */
    private var startId = 0

    @Before
    fun device() {
        TestHost.install()
        StandInServer.start()
        StandInServer.reset()
        TestHost.validatedWifi()
        // The reserve count is set to zero before any service is created.
        ConnectionPreferences(app).rememberReserveCount(0)
        // Given the same list, so whatever it builds is torn down with the rest.
        TestHost.readyToConnect(services)
        vpnService = Robolectric.buildService(MelissaVpnService::class.java).create().also { services += it }
    }

    @After
    fun stop() {
        // Each destroy is wrapped separately, so one failure does not keep the others alive.
        services.reversed().forEach { runCatching { it.destroy() } }
        // Turns diagnostics off so the next test's consent starts from a refusal state.
        ConnectionDiagnostics.get(app).requestEnabled(false)
        // The app's process ends: the next test's app reads the stored settings anew.
        ConnectionDiagnostics::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** The user answers the first start's offer. */
    private fun consent(accepted: Boolean) {
        // The prompt is hosted in a plain activity, so only the consent UI is involved.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { DiagnosticsPermissionPrompt() }
        compose.onNodeWithTag(if (accepted) "diagnostics-consent-allow" else "diagnostics-consent-decline").performClick()
    }

    private fun command(action: String, extras: Intent.() -> Unit = {}) {
        vpnService.withIntent(Intent(app, MelissaVpnService::class.java).setAction(action).apply(extras))
            .startCommand(0, ++startId)
    }

    /** Connects to a stored server as the UI does, and disconnects once the internet is reached. */
    private fun connectAndDisconnect() {
        val settings = mapOf(
            "uuid" to "2f1c6c3e-4b6e-4a53-9a55-3c0b1f5e7d21", "path" to "/x", "password" to "secret",
            "serverName" to "vpn-gateway.example",
            "certificatePem" to File(TestHost.stubs, "server/ca.pem").readText(),
        )
        // The saved row ID is needed as the connect intent's extra.
        val id = runBlocking {
            vpnService.get().repository.saveServer(
                ServerConfig("", "A", HOST, 1, listOf(ProtocolConfig(ProtocolType.VLESS_XHTTP, 443, true, configJson = Gson().toJson(settings))))
            )
        }
        command(MelissaVpnService.ACTION_CONNECT) { putExtra(MelissaVpnService.EXTRA_SERVER_ID, id) }
        // Disconnecting only after the internet is reached means the whole connection sequence has
        // been logged.
        TestHost.poll({ vpnService.get().manager.status.value }) { it.internetReady }
        command(MelissaVpnService.ACTION_DISCONNECT)
        TestHost.poll({ vpnService.get().manager.status.value }) { it.state == VpnState.DISCONNECTED }
    }

    /**
     * A missing file means nothing was ever stored, which is read as an empty queue.
     */
    private fun queue() = if (stored.exists()) DiagnosticsJson.readStorage(stored.readBytes()).queue else emptyList()

    private fun batches(): List<JsonObject> = StandInServer.requests()
        .filter { it["path"].asString == "/v1/diagnostics/events" }
        .map { JsonParser.parseString(it["body"].asString).asJsonObject }

    /** The stored events once the connection's last one, the manual stop, is in. */
    private fun storedConnection() =
        TestHost.awaitInRealTime(10, ::queue) { it.any { queued -> queued.event.event == DiagnosticsEventType.MANUAL_STOP } }

    @Test
    fun aConsentedConnectionIsStoredAndSentAsOneBatch() {
        consent(true)
        connectAndDisconnect()
        val events = storedConnection().map { DiagnosticsJson.event(it.event) }
        // Builds labels such as "connection_stage start", adding the stage only when the event has
        // one.
        val kinds = events.map { it["event"].asString + (it["stage"]?.let { stage -> " " + stage.asString } ?: "") }
        // containsAll allows other events in between. Only these five must appear.
        assertTrue(kinds.toString(), kinds.containsAll(listOf("connection_stage start", "connection_stage verify", "connection_stage attempt", "connection_ready", "manual_stop")))
        val sent = TestHost.awaitInRealTime(90, ::batches) { it.isNotEmpty() }
        // The whole connection is expected to arrive in exactly one batch.
        assertEquals(1, sent.size)
        assertEquals(events, sent.single()["events"].asJsonArray.toList())
        // After a successful send the stored queue is expected to be emptied.
        assertEquals(0, TestHost.awaitInRealTime(10, { queue().size }) { it == 0 })
    }

    @Test
    fun withoutConsentAConnectionStoresNothing() {
        consent(false)
        connectAndDisconnect()
        // The wait is expected to run out with the queue still empty, so nothing was written even
        // after the connection finished.
        assertEquals(emptyList<QueuedDiagnosticsEvent>(), TestHost.awaitInRealTime(3, ::queue) { it.isNotEmpty() })
    }

    @Test
    fun aServerErrorKeepsTheBatchAndRetriesItLater() {
        StandInServer.fail("/v1/diagnostics/events", 503)
        consent(true)
        connectAndDisconnect()
        val events = storedConnection()
        assertEquals(1, TestHost.awaitInRealTime(90, ::batches) { it.isNotEmpty() }.size)
        // After the failed send, the stored events are still queued unchanged.
        assertEquals(events, queue())
        val sent = TestHost.awaitInRealTime(60, ::batches) { it.size == 2 }
        assertEquals(2, sent.size)
        // The retry resends an identical batch, not a rebuilt one.
        assertEquals(sent[0], sent[1])
        assertEquals(0, TestHost.awaitInRealTime(10, { queue().size }) { it == 0 })
    }

    private companion object {
        // A documentation address (TEST-NET-3), on the tests' loopback.
        const val HOST = "203.0.113.77"
    }
}
