/*
 * Builds the ongoing foreground-service notification for the VPN. The same status text goes into a
 * compact and an expanded custom layout. Tapping the notification opens the main screen, and a
 * Disconnect action sends a DISCONNECT intent to the VPN service.
 */
package com.pelvorix.vpn.core

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import com.pelvorix.vpn.R
import com.pelvorix.vpn.ui.MainActivity

object VpnNotifications {
    const val CHANNEL = "melissa_vpn_channel"
    /**
     * Posting again with this same id replaces the shown notification instead of adding a second
     * one.
     */
    const val ID = 1

    fun create(context: Context, text: String): Notification {
        val compact = content(context, R.layout.vpn_notification_compact, text)
        val expanded = content(context, R.layout.vpn_notification_expanded, text)
        // Request codes 0 and 1 keep the two pending intents distinct. FLAG_UPDATE_CURRENT
        // refreshes an existing match, and FLAG_IMMUTABLE stops the receiving side from filling in
        // the intent.
        val open = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val disconnect = PendingIntent.getService(
            context,
            1,
            Intent(context, MelissaVpnService::class.java).setAction("com.pelvorix.vpn.DISCONNECT"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // setOnlyAlertOnce keeps later status updates silent after the first post. The disconnect
        // action requires the device to be unlocked before it fires.
        return NotificationCompat.Builder(context, CHANNEL)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_melissa_qs_tile)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setCustomContentView(compact)
            .setCustomBigContentView(expanded)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(
                NotificationCompat.Action.Builder(0, "Отключить", disconnect)
                    .setAuthenticationRequired(true)
                    .build(),
            )
            .build()
    }

    /**
     * Both layouts need a view with id vpn_notification_status to show the text.
     */
    private fun content(context: Context, layout: Int, text: String) =
        RemoteViews(context.packageName, layout).apply {
            setTextViewText(R.id.vpn_notification_status, text)
        }
}
