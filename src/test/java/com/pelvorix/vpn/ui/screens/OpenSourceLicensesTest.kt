package com.pelvorix.vpn.ui.screens

import android.app.Application
import com.pelvorix.vpn.ComposeScreen
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// MelissaApp is still in the pom's list of unbuilt sources.
@Config(application = Application::class, qualifiers = "w400dp-h1600dp")
@RunWith(RobolectricTestRunner::class)
class OpenSourceLicensesTest {
    @Test
    fun everyComponentOpensItsLicenceText() {
        val screen = ComposeScreen { OpenSourceLicensesSheet(onDismiss = {}) }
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
            screen.click(component)
            screen.waitFor(licence)
            assertFalse(screen.texts.any { "Не удалось открыть текст лицензии" in it })
            // Closing a licence goes back to the list.
            screen.click("open-source-close")
            assertTrue(screen.has("Лицензии и уведомления библиотек, используемых для подключения."))
        }
    }
}
