/*
 * Bootstraps the VPN app in its main process by registering a GoBackend always-on callback. When
 * that callback finds a running backend service, it restores the tunnel only if the user has
 * accepted the VPN disclosure and a connection was previously requested. Otherwise it stops that
 * service. A restore promotes the backend service to the foreground with a notification, then
 * starts MelissaVpnService with a RESTORE action.
 */
package com.pelvorix.vpn

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.pelvorix.vpn.connection.ConnectionPreferences
import com.pelvorix.vpn.connection.VpnDisclosureConsent
import com.pelvorix.vpn.core.MelissaVpnService
import com.pelvorix.vpn.core.VpnNotifications
import dagger.hilt.android.HiltAndroidApp
import org.amnezia.awg.backend.GoBackend

/** Application-wide VPN bootstrap. */
@HiltAndroidApp
class MelissaApp : Hilt_MelissaApp() {

    override fun onCreate() {
        super.onCreate()
        // Only bootstrap in the main application process.
        if (Application.getProcessName() != packageName) return

        ConnectionPreferences(this).connectionRequested()
        DistributionFeatures.initialize(this)
        val app = this

        GoBackend.setAlwaysOnCallback {
            val service = GoBackend.getRunningVpnService() ?: return@setAlwaysOnCallback
            // The flag is read straight from shared preferences and defaults to false, so a
            // missing value means no restore.
            val restoreAllowed = VpnDisclosureConsent.mayStartVpn(app) &&
                app.getSharedPreferences(
                    "connection_preferences",
                    Context.MODE_PRIVATE
                ).getBoolean("connection_requested", false)

            if (restoreAllowed) {
            // Promote the restarted service to the foreground, then hand off to MelissaVpnService.
            service.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(
                    "melissa_vpn_channel",
                    "ВЧС-соединение",
                    NotificationManager.IMPORTANCE_LOW
                )
            )
            service.startForeground(
                VpnNotifications.ID,
                VpnNotifications.create(service, "Восстановление ВЧС")
            )
            ContextCompat.startForegroundService(
                app,
                Intent(app, MelissaVpnService::class.java)
                    .setAction("com.pelvorix.vpn.RESTORE")
            )
            } else {
                // Without consent or a prior request, the restarted service is stopped instead of
                // staying up.
                service.stopSelf()
            }
        }
    }
}
