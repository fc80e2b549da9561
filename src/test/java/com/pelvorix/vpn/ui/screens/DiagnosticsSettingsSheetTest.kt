/*
 * Checks that diagnostics consent survives a process restart. It shows the first-start prompt and
 * declines, then allows collection from the settings sheet. Finally it clears the
 * ConnectionDiagnostics singleton so the next get() reads the stored settings again. Capture is
 * probed by whether recordEvent accepts an event.
 */
package com.pelvorix.vpn.ui.screens

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.pelvorix.vpn.diagnostics.ConnectionDiagnostics
import com.pelvorix.vpn.diagnostics.DiagnosticsEventType
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@Config(qualifiers = "w400dp-h1600dp")
@RunWith(RobolectricTestRunner::class)
class DiagnosticsSettingsSheetTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** The app's process ends: the next one reads the stored settings anew. */
    private fun newProcess() =
        ConnectionDiagnostics::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

    /**
     * Consent is withdrawn on the live instance first, and only then is the instance dropped, so
     * the next test starts with collection off.
     */
    @After
    fun forget() {
        ConnectionDiagnostics.get(context).requestEnabled(false)
        newProcess()
    }

    /**
     * Each call builds a new activity, so the prompt and the sheet are shown in separate
     * activities within one test.
     */
    private fun show(content: @Composable () -> Unit) =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent(content = content)

    /**
     * recordEvent's result serves as the probe: true means the event was captured.
     */
    private fun captures() = ConnectionDiagnostics.get(context).recordEvent(DiagnosticsEventType.CONNECTION_READY, foreground = true)

    @Test
    fun consentFromTheSheetIsStoredAndTurnsCaptureOn() {
        // The first start asks once; declining captures nothing.
        show { DiagnosticsPermissionPrompt() }
        compose.onNodeWithTag("diagnostics-consent-decline").performClick()
        assertFalse(captures())

        // The sheet's switch needs the consent dialog's allow before its status text changes to
        // "collection allowed".
        show { DiagnosticsSettingsSheet(onDismiss = {}) }
        compose.onNodeWithText("Сбор и отправка выключены.").assertExists()
        compose.onNodeWithTag("diagnostics-enabled").performClick()
        compose.onNodeWithTag("diagnostics-consent-allow").performClick()
        compose.onNodeWithText("Сбор разрешён. Отчёты отправляются автоматически.").assertExists()

        newProcess()
        assertTrue(ConnectionDiagnostics.get(context).settings().collectionEnabled)
        assertTrue(captures())
    }
}
