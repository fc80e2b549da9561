package com.pelvorix.vpn.tile

import android.Manifest
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.pelvorix.vpn.connection.VpnDisclosurePolicy
import com.pelvorix.vpn.core.MelissaVpnService
import com.pelvorix.vpn.core.VpnState
import com.pelvorix.vpn.core.VpnStatus
import com.pelvorix.vpn.data.model.ProtocolConfig
import com.pelvorix.vpn.data.model.ProtocolType
import com.pelvorix.vpn.data.model.ServerConfig
import com.pelvorix.vpn.testing.StandInServer
import com.pelvorix.vpn.testing.TestHost
import com.pelvorix.vpn.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowService
import org.robolectric.shadows.ShadowVpnService

/**
 * The quick-settings tile as the system runs it: the test creates the tile's service, starts
 * listening and taps it; the tile reads the status of the app's connection manager and sends its
 * command to MelissaVpnService or opens the app.
 */
@Config(shadows = [MelissaTileServiceTest.ShadowSystemUiTile::class])
@RunWith(RobolectricTestRunner::class)
class MelissaTileServiceTest {
    /**
     * The system UI's part for a bound, unlocked tile: it holds the tile and, when the tile opens
     * an activity, sends its PendingIntent.
     */
    @Implements(TileService::class)
    class ShadowSystemUiTile : ShadowService() {
        /**
         * One Tile per shadow, so each getQsTile call on a service returns the same object, and
         * what the tile set on it is still there when the test reads it.
         */
        private val tile = Tile()

        @Implementation
        protected fun getQsTile(): Tile = tile

        /**
         * Answers as an unlocked device would, for whatever the tile checks before acting on a
         * tap.
         */
        @Implementation
        protected fun isLocked() = false

        /**
         * On SDK 34 and up the shadow sends the PendingIntent itself, so the wrapped activity
         * shows up as the application's next started activity, where tap() finds it.
         */
        @Implementation(minSdk = 34)
        protected fun startActivityAndCollapse(pendingIntent: PendingIntent) = pendingIntent.send()
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var controller: ServiceController<MelissaTileService>
    /**
     * Read through the controller on each use, so it is the instance that listen() built for the
     * current test.
     */
    private val tile get() = controller.get()

    @Before
    fun listen() {
        TestHost.install()
        // A null prepare result means VPN permission is granted, which
        // ShadowVpnServiceBuilder.establish requires before it hands back a descriptor.
        ShadowVpnService.setPrepareResult(null)
        controller = Robolectric.buildService(MelissaTileService::class.java).create()
        // Plays the system's call when the tile becomes visible; every status read and tap in
        // these tests comes after it.
        tile.onStartListening()
    }

    @After
    fun stop() {
        controller.destroy()
    }

    private fun shown(status: VpnStatus): Pair<Int, String> {
        tile.manager.mutableStatus.value = status
        // Runs the main looper's queued work so the tile has applied the new status before its
        // state is read.
        shadowOf(Looper.getMainLooper()).idle()
        return tile.qsTile.state to tile.qsTile.subtitle.toString()
    }

    /** Taps the tile and returns what its tap started: a service command or an activity. */
    private fun tap(): Intent {
        tile.onClick()
        // The tap's effect may need several looper rounds, so the loop idles, checks and sleeps 20
        // ms until the deadline. A started service is checked before a started activity, so a tap
        // that starts both reports the service.
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            (shadowOf(app).nextStartedService ?: shadowOf(app).nextStartedActivity)?.let { return it }
            check(System.currentTimeMillis() < deadline) { "The tap started nothing" }
            Thread.sleep(20)
        }
    }

    private fun saveServer() = runBlocking {
        // Without a saved server the tap only opens the app, as the second test shows.
        tile.repository.saveServer(
            ServerConfig("", "A", "vpn-gateway.example", 1, listOf(ProtocolConfig(ProtocolType.VLESS_XHTTP, 443, true))),
        )
    }

    @Test
    fun tileFollowsTheStatusAndItsTapConnectsOrDisconnects() {
        assertEquals(Tile.STATE_ACTIVE to "Проверка соединения", shown(VpnStatus(state = VpnState.CONNECTED)))
        assertEquals(Tile.STATE_ACTIVE to "Подключено", shown(VpnStatus(state = VpnState.CONNECTED, internetReady = true)))
        val disconnect = tap()
        assertEquals(MelissaVpnService::class.java.name, disconnect.component?.className)
        assertEquals(MelissaVpnService.ACTION_DISCONNECT, disconnect.action)

        assertEquals(Tile.STATE_INACTIVE to "Отключено", shown(VpnStatus()))
        saveServer()
        // Same acceptance key that TestHost.readyToConnect sets; without it the tap opens the app
        // instead of connecting.
        app.getSharedPreferences("permission_prompts", Context.MODE_PRIVATE).edit()
            .putBoolean(VpnDisclosurePolicy.STORE_ACCEPTANCE_KEY, true).commit()
        val connect = tap()
        assertEquals(MelissaVpnService.ACTION_CONNECT, connect.action)
        assertTrue(connect.getBooleanExtra(MelissaVpnService.EXTRA_FAST_CONNECT, false))
        assertEquals("Подключение", tile.qsTile.subtitle.toString())
    }

    @Test
    fun withoutTheAcceptedPromptTheTapOpensTheAppWhichConnectsOnceItIsAccepted() {
        // With no servers the app just opens.
        assertNull(tap().action)
        saveServer()
        val request = tap()
        // Copied before the activity takes the request, so consuming the copy afterwards shows
        // whether the request was already used.
        val copy = Intent(request)
        // The app's start checks for updates and access at the provider's (stand-in) servers.
        StandInServer.start()
        StandInServer.reset()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val screen = Robolectric.buildActivity(MainActivity::class.java, request).setup()
        // Clicking the disclosure dialog's button accepts it, after which the activity starts the
        // connect command.
        compose.onNodeWithText("Продолжить").performClick()
        assertEquals(MelissaVpnService.ACTION_CONNECT, shadowOf(app).nextStartedService.action)
        screen.destroy()
        // The request was used once.
        assertFalse(TileConnectRequest.consume(app, copy))
    }

    @Test
    fun theGuardOrARequiredDisconnectMakesTheTapDisconnect() {
        // The guard alone, with no connected state, still shows the tile as active, and a tap
        // disconnects.
        assertEquals(Tile.STATE_ACTIVE to "Проверка соединения", shown(VpnStatus(guardActive = true)))
        assertEquals(MelissaVpnService.ACTION_DISCONNECT, tap().action)
        // A required disconnect shows the tile as inactive with an error, yet a tap still sends
        // the disconnect command.
        assertEquals(
            Tile.STATE_INACTIVE to "Ошибка",
            shown(VpnStatus(state = VpnState.CONNECTED, disconnectRequired = true)),
        )
        assertEquals(MelissaVpnService.ACTION_DISCONNECT, tap().action)
    }
}
