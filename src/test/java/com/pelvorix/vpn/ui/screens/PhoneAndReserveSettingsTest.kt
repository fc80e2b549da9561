/*
 * Checks that reserve choices made on the phone settings screen or in the home screen's reserve
 * sheet reach MelissaVpnService. After each tap, the test builds a real service, reads its
 * preferences.reserveCount() and destroys it. A third test checks the routing choice is disabled
 * when not editable, that the tile switch and version are shown, and that the kill-switch row
 * opens the system VPN settings.
 */
package com.pelvorix.vpn.ui.screens

import android.app.Application
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.pelvorix.vpn.BuildConfig
import com.pelvorix.vpn.core.MelissaVpnService
import com.pelvorix.vpn.core.VpnStatus
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The "Ваш телефон" screen and the home screen's reserve sheet, as the app opens them; the reserve
 * count they store is the one that the connection service reads.
 */
@Config(qualifiers = "w400dp-h1600dp")
@RunWith(RobolectricTestRunner::class)
class PhoneAndReserveSettingsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun show(content: @Composable () -> Unit) =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent(content = content)

    /**
     * AppearanceScreen gets the original skin, two no-op callbacks and the routing flag under
     * test.
     */
    private fun show(routingEditable: Boolean) = show { AppearanceScreen(AppSkin.ORIGINAL, {}, {}, routingEditable) }

    /**
     * Built after the tap, so the value comes from storage through the service's own preferences
     * rather than from the screen's state.
     */
    private fun reserveCountTheConnectionReads(): Int {
        val service = Robolectric.buildService(MelissaVpnService::class.java).create()
        return service.get().preferences.reserveCount().also { service.destroy() }
    }

    @Test
    fun reserveChoiceOnThePhoneScreenIsReadByTheConnection() {
        show(routingEditable = true)
        // Choosing "Выкл." must store 0 reserves.
        compose.onNodeWithText("Выкл.").performClick()
        assertEquals(0, reserveCountTheConnectionReads())
    }

    @Test
    fun reserveChoiceInTheSheetIsReadByTheConnection() {
        // The home screen gets a default VpnStatus, no servers and no-op callbacks; only its
        // reserve sheet is used.
        show { HomeScreen(VpnStatus(), emptyList(), null, null, false, {}, {}, {}, {}, onSetup = {}, onSwitch = {}) }
        compose.onNodeWithTag("website-reserves").performClick()
        compose.onNodeWithTag("reserve-count-2").performClick()
        compose.onNodeWithText("Резервы: 2").assertExists()
        assertEquals(2, reserveCountTheConnectionReads())
    }

    @Test
    fun screenShowsTheTileSwitchTheVersionAndOpensTheSystemKillSwitch() {
        show(routingEditable = false)
        // With routingEditable false, the "Один" option is shown disabled.
        compose.onNodeWithText("Один").assertIsNotEnabled()
        compose.onNodeWithText("Плитка в шторке").assertIsOn()
        compose.onNodeWithText("Мелисса ВЧС ${BuildConfig.VERSION_NAME}").assertExists()
        compose.onNodeWithText("Блокировать интернет без ВЧС").performClick()
        // The kill-switch row starts the system's VPN settings activity.
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }
}
