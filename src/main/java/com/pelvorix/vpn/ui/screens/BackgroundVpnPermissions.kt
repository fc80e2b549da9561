/*
 * Builds and launches system settings screens that let the user exempt the app from battery
 * optimization and allow it to start in the background. batteryAllowed reads the current exemption
 * state. The intent builders pick a target screen, and open() launches it, trying a second screen
 * if the first launch throws.
 */
package com.pelvorix.vpn.ui.screens

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

import androidx.core.content.ContextCompat

import java.util.Locale

object BackgroundVpnPermissions {
    fun batteryAllowed(context: Context): Boolean {
        // The !! throws if the service is unavailable; a true result means the package is already
        // exempt from battery optimization.
        val powerManager = context.getSystemService(PowerManager::class.java)!!
        return powerManager.isIgnoringBatteryOptimizations(context.packageName)
    }

    fun batteryRequest(context: Context): Intent {
        // Sends the user to the app's system details page instead of a direct dialog.
        return appSettings(context)
    }

    fun appSettings(context: Context): Intent = Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:${context.packageName}"),
    )

    /**
     * Lowercasing with Locale.ROOT keeps the match independent of the device language, so an
     * upper-case manufacturer string still matches its lower-case entry.
     */
    fun colorOs(): Boolean = Build.MANUFACTURER.lowercase(Locale.ROOT) in setOf(
        "oppo",
        "realme",
        "oneplus",
    )

    fun autoStartSettings(context: Context): Intent {
        val component = Intent("com.oplus.battery.permission.startup.StartupAppListActivity")
            .setPackage("com.oplus.battery")
        val activity = component.resolveActivityInfo(context.packageManager, 0)
        // The vendor screen is used only if it resolves, is exported, and any permission it
        // declares is already granted; an unresolved intent gives null and fails the check.
        val canUseVendorScreen = activity?.exported == true &&
            (activity.permission == null ||
                ContextCompat.checkSelfPermission(context, activity.permission) == PackageManager.PERMISSION_GRANTED)
        return if (colorOs() && canUseVendorScreen) {
            component
        } else {
            Intent(Settings.ACTION_SETTINGS)
        }
    }

    fun open(context: Context, intent: Intent) {
        try {
            context.startActivity(intent)
        } catch (_: Exception) {
            // The vendor intent built by autoStartSettings carries this string as its action. A
            // failed vendor screen therefore falls back to general Settings, and any other failure
            // falls back to the app details page.
            val fallback = if (intent.action == "com.oplus.battery.permission.startup.StartupAppListActivity") {
                Intent(Settings.ACTION_SETTINGS)
            } else {
                appSettings(context)
            }
            // runCatching ignores a failure of the fallback too, so open() never throws.
            runCatching { context.startActivity(fallback) }
        }
    }
}
