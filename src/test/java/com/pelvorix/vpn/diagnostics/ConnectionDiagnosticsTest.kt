package com.pelvorix.vpn.diagnostics

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pelvorix.vpn.testing.StandInServer
import com.pelvorix.vpn.testing.TestHost
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConnectionDiagnosticsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val stored = File(context.noBackupFilesDir, "connection-diagnostics-v1.json")
    private lateinit var diagnostics: ConnectionDiagnostics

    @Before
    fun start() {
        StandInServer.start()
        StandInServer.reset()
        newProcess()
        diagnostics = ConnectionDiagnostics.get(context)
    }

    @After
    fun stop() {
        diagnostics.requestEnabled(false)
        newProcess()
    }

    /** Each test is a new process: the process-wide instance, which an earlier test's app may hold, is dropped. */
    private fun newProcess() =
        ConnectionDiagnostics::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

    private fun consent(accepted: Boolean) =
        assertTrue(diagnostics.decideConsent(diagnostics.requestEnabled(true)!!, accepted))

    // Ten connection stages and ten events: one full batch.
    private fun recordConnections() = (1..10).count {
        diagnostics.recordStage(DiagnosticsStage.ATTEMPT, 1_000L * it, DiagnosticsOutcome.SUCCESS, networkType = DiagnosticsNetworkType.WIFI)
    } + (1..10).count {
        diagnostics.recordEvent(DiagnosticsEventType.CONNECTION_READY, networkType = DiagnosticsNetworkType.WIFI, foreground = true)
    }

    private fun queued() = if (stored.exists()) DiagnosticsJson.readStorage(stored.readBytes()).queue.size else 0

    private fun batches(): List<JsonObject> = StandInServer.requests()
        .filter { it["path"].asString == "/v1/diagnostics/events" }
        .map { JsonParser.parseString(it["body"].asString).asJsonObject }

    @Test
    fun consentedStagesAndEventsAreQueuedStoredAndSentAsOneBatch() {
        consent(true)
        assertEquals(20, recordConnections())
        assertEquals(20, TestHost.awaitInRealTime(10, ::queued) { it == 20 })
        val sent = TestHost.awaitInRealTime(90, ::batches) { it.isNotEmpty() }
        assertEquals(1, sent.size)
        val events = sent.single()["events"].asJsonArray.map { it.asJsonObject }
        assertEquals(List(10) { "connection_stage" } + List(10) { "connection_ready" }, events.map { it["event"].asString })
        assertEquals("attempt", events.first()["stage"].asString)
        assertEquals(0, TestHost.awaitInRealTime(10, ::queued) { it == 0 })
    }

    @Test
    fun withoutConsentNothingIsCapturedOrSent() {
        consent(false)
        assertFalse(diagnostics.settings().collectionEnabled)
        assertEquals(0, recordConnections())
        diagnostics.flush()
        assertEquals(0, queued())
        assertEquals(emptyList<JsonObject>(), TestHost.awaitInRealTime(3, ::batches) { false })
    }

    @Test
    fun aServerErrorKeepsTheBatchAndRetriesItLater() {
        StandInServer.fail("/v1/diagnostics/events", 503)
        consent(true)
        assertEquals(20, recordConnections())
        assertEquals(1, TestHost.awaitInRealTime(90, ::batches) { it.isNotEmpty() }.size)
        assertEquals(20, queued())
        val sent = TestHost.awaitInRealTime(60, ::batches) { it.size == 2 }
        assertEquals(2, sent.size)
        assertEquals(sent[0], sent[1])
        assertEquals(0, TestHost.awaitInRealTime(10, ::queued) { it == 0 })
    }
}
