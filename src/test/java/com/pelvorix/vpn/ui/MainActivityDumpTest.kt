package com.pelvorix.vpn.ui

import android.os.Looper
import com.pelvorix.vpn.data.model.ProtocolConfig
import com.pelvorix.vpn.data.model.ProtocolType
import com.pelvorix.vpn.data.model.ServerConfig
import com.pelvorix.vpn.testing.StandInServer
import com.pelvorix.vpn.testing.TestHost
import java.io.PrintWriter
import java.io.StringWriter
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The activity's dump for dumpsys: the activity's own lines, then the catalogue diagnostics. */
@RunWith(RobolectricTestRunner::class)
class MainActivityDumpTest {
    @Test
    fun dumpReportsTheShownCatalogueAndThisDevicesKey() {
        TestHost.install()
        StandInServer.start()
        StandInServer.reset()
        // Admin registration refused, so the start's access refresh stores no servers of its own.
        StandInServer.fail("/v1/register", 404, times = Int.MAX_VALUE)
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = screen.get()
        runBlocking { activity.repository.saveServer(ServerConfig("", "A", "203.0.113.77", 1, listOf(ProtocolConfig(ProtocolType.VLESS_XHTTP, 443, true)))) }
        fun dump() = StringWriter().also { activity.dump("", null, PrintWriter(it, true), null) }.toString().lines()
        // The home screen counts the stored servers once their flow delivers.
        val deadline = System.currentTimeMillis() + 30_000
        while ("meshCatalogueServers=1" !in dump()) {
            check(System.currentTimeMillis() < deadline) { dump().takeLast(10).toString() }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        val lines = dump()
        assertTrue(lines.first().startsWith("Local Activity"))
        assertTrue("meshClientFingerprint=${activity.meshAccess.clientFingerprint()}" in lines)
        assertTrue("meshCatalogueLoadFailure=null" in lines)
        // Destroyed, so its screen's compositions don't outlive the test.
        screen.destroy()
    }
}
