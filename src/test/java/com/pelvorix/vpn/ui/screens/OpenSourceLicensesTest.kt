/*
 * Opens the licences sheet, taps every listed component and waits until its licence text is shown.
 * It then closes the text and checks the list is back. The rule's dispatcher makes the licence
 * read resume on the test's main thread.
 */
package com.pelvorix.vpn.ui.screens

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@Config(qualifiers = "w400dp-h1600dp")
@RunWith(RobolectricTestRunner::class)
class OpenSourceLicensesTest {
    /** A standard test dispatcher resumes the licence read on the test's main thread, not on its I/O thread. */
    @get:Rule
    @OptIn(ExperimentalTestApi::class)
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    @Test
    fun everyComponentOpensItsLicenceText() {
        // ComponentActivity hosts the sheet alone, with no app navigation around it.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { OpenSourceLicensesSheet(onDismiss = {}) }
        // Each key is the component's row label and each value a substring expected in its text;
        // the last entry opens the component notice, which lists file names.
        mapOf(
            "AnyTLS — GPL-3.0-or-later" to "GNU GENERAL PUBLIC LICENSE",
            "Mieru — GPL-3.0" to "GNU GENERAL PUBLIC LICENSE",
            "sing — GPL-3.0-or-later" to "GNU GENERAL PUBLIC LICENSE",
            "AmneziaWG — Apache-2.0" to "Apache License",
            "amneziawg-go — MIT" to "Permission is hereby granted",
            "libXray — MIT" to "Permission is hereby granted",
            "Xray-core — MPL-2.0" to "Mozilla Public License Version 2.0",
            "gVisor — Apache-2.0" to "Apache License",
            "Go x/net — BSD" to "Redistribution and use in source and binary forms",
            "Сведения о компонентах" to "Xray-core — MPL-2.0 (xray-core-MPL-2.0.txt)",
        ).forEach { (component, licence) ->
            compose.onNodeWithText(component).performClick()
            // The text loads after the click, so the test polls for up to 5 seconds and fails if
            // it never appears.
            compose.waitUntil(5_000) {
                compose.onAllNodesWithText(licence, substring = true).fetchSemanticsNodes().isNotEmpty()
            }
            // Closing a licence goes back to the list.
            compose.onNodeWithTag("open-source-close").performClick()
            // The intro line exists only on the list, so finding it proves the close went back
            // rather than staying on a licence.
            compose.onNodeWithText("Лицензии и уведомления библиотек, используемых для подключения.").assertExists()
        }
    }
}
