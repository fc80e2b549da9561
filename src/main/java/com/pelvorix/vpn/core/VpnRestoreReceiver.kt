/*
 * Handles boot and app-update broadcasts and writes each outcome to the connection preferences.
 * After boot, it always clears the connection request and stops. After an update, it starts the
 * service with a RESTORE action only when three things hold: a connection was requested,
 * disclosure consent allows it, and the VPN permission is already granted. Every path past the
 * action filter records exactly one result string.
 */
package com.pelvorix.vpn.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.VpnService
import android.util.Log

import androidx.core.content.ContextCompat

import com.pelvorix.vpn.connection.VpnDisclosureConsent

/** После перезагрузки сбрасывает запрос подключения; после обновления приложения восстанавливает ВЧС-службу, если подключение было запрошено. */
class VpnRestoreReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (
            intent.action !in setOf(
                Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_MY_PACKAGE_REPLACED,
            )
        ) return
        val preferences = context.getSharedPreferences(
            "connection_preferences",
            Context.MODE_PRIVATE,
        )
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            // commit() writes synchronously, so the cleared flag is stored before the receiver
            // returns.
            preferences.edit().putBoolean("connection_requested", false).commit()
            recordRestore(preferences, intent, "manual_after_boot")
            return
        }
        if (!preferences.getBoolean("connection_requested", false)) {
            recordRestore(preferences, intent, "user_off")
            return
        }
        if (!VpnDisclosureConsent.mayStartVpn(context)) {
            recordRestore(preferences, intent, "disclosure_required")
            return
        }
        // Без системного разрешения ВЧС запуск невозможен.
        if (VpnService.prepare(context) != null) {
            recordRestore(preferences, intent, "permission_required")
            return
        }
        // The system can refuse to start a foreground service from the background. That rejection
        // is caught and recorded as start_rejected instead of crashing the receiver.
        try {
            ContextCompat.startForegroundService(
                context,
                Intent(context, MelissaVpnService::class.java)
                    .setAction("com.pelvorix.vpn.RESTORE"),
            )
            recordRestore(preferences, intent, "start_requested")
        } catch (error: Exception) {
            Log.w(TAG, "Android не разрешил фоновое восстановление ВЧС")
            recordRestore(preferences, intent, "start_rejected")
        }
    }

    private fun recordRestore(
        preferences: SharedPreferences,
        intent: Intent,
        result: String,
    ) {
        // Each call overwrites the previous event, result and timestamp, so only the latest
        // restore attempt is kept.
        preferences.edit()
            .putString("restore_event", intent.action)
            .putString("restore_result", result)
            .putLong("restore_at", System.currentTimeMillis())
            .commit()
        Log.i(TAG, result)
    }

    private companion object {
        const val TAG = "MelissaVpnRestore"
    }
}
