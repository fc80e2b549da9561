package com.pelvorix.vpn.tile

import android.app.Application
import android.content.Context
import android.service.quicksettings.Tile
import androidx.test.core.app.ApplicationProvider
import com.pelvorix.vpn.core.VpnState
import com.pelvorix.vpn.core.VpnStatus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// MelissaApp is still in the pom's list of unbuilt sources.
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class VpnTilePresentationTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun shown(status: VpnStatus): Pair<Int, String> =
        VpnTilePresentation.from(status).let { it.state to context.getString(it.subtitle) }

    @Test
    fun connectedTileWaitsForInternetBeforeSayingConnected() {
        assertEquals(Tile.STATE_ACTIVE to "Проверка соединения", shown(VpnStatus(state = VpnState.CONNECTED)))
        assertEquals(
            Tile.STATE_ACTIVE to "Подключено",
            shown(VpnStatus(state = VpnState.CONNECTED, internetReady = true)),
        )
    }

    @Test
    fun requiredDisconnectAndGuardOverrideThePlainState() {
        val required = VpnTilePresentation.from(VpnStatus(state = VpnState.CONNECTED, disconnectRequired = true))
        assertEquals(VpnTileAction.DISCONNECT, required.action)
        assertEquals("Ошибка", context.getString(required.subtitle))
        val guarded = VpnTilePresentation.from(VpnStatus(state = VpnState.DISCONNECTED, guardActive = true))
        assertEquals(Tile.STATE_ACTIVE to VpnTileAction.DISCONNECT, guarded.state to guarded.action)
    }
}
