/*
 * Builds and posts one notification for the update download, driven by a DownloadStatus.
 * notification() registers a low-importance channel and picks the title and text from the stage.
 * While the download is busy, it shows progress and a cancel action aimed at
 * UpdateDownloadService. Otherwise the notification can be dismissed and, once READY, offers an
 * open action. show() always posts under the fixed ID, so each call replaces the previous
 * notification.
 */
package com.pelvorix.vpn.update

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.pelvorix.vpn.R
import com.pelvorix.vpn.ui.MainActivity

/** Notification that shows the state of an update download. */
internal object UpdateNotifications {
    const val ID = 260_607
    private const val channel = "app_update_downloads"

    fun notification(context: Context, status: DownloadStatus): Notification {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Runs on every build; a repeat call with the same channel id does not add a second
        // channel.
        manager.createNotificationChannel(
            NotificationChannel(channel, "Обновления приложения", NotificationManager.IMPORTANCE_LOW),
        )
        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward instead of stacking a
        // new one.
        val open = PendingIntent.getActivity(
            context, ID, Intent(context, MainActivity::class.java)
                .setAction("com.pelvorix.vpn.OPEN_UPDATES")
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP,
                ),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Stages are tested in order, and any other stage shows the percentage, for example 42
        // appended as "42%".
        val title = when {
            status.stage == DownloadStage.READY -> "Обновление готово"
            status.stage == DownloadStage.VERIFYING -> "Проверяем обновление…"
            status.stage == DownloadStage.ERROR -> "Обновление не скачано"
            else -> "Скачиваем обновление · ${status.percent}%"
        }
        val text = when (status.stage) {
            DownloadStage.READY -> "Версия ${status.release?.name} скачана и проверена. Нажмите для установки."
            DownloadStage.ERROR -> status.message ?: "Загрузка прервалась."
            else -> status.message ?: "Можно свернуть приложение — загрузка продолжится."
        }
        return NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_melissa_qs_tile)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(open)
            .setOnlyAlertOnce(true)
            .setOngoing(status.busy)
            .setAutoCancel(!status.busy)
            .apply {
                if (status.busy) {
                    // The bar is out of 100 and turns indeterminate while VERIFYING.
                    setProgress(100, status.percent, status.stage == DownloadStage.VERIFYING)
                    // Shares request code ID with the open intent but targets a service, so it is
                    // a separate PendingIntent.
                    addAction(
                        0, "Отменить", PendingIntent.getService(
                            context, ID, Intent(context, UpdateDownloadService::class.java).setAction("cancel"),
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                        ),
                    )
                } else if (status.stage == DownloadStage.READY) {
                    addAction(0, "Открыть обновление", open)
                }
            }
            .build()
    }

    fun show(context: Context, status: DownloadStatus) {
        try {
            // A SecurityException here is caught, so a refused post does not propagate to callers.
            context.getSystemService(NotificationManager::class.java).notify(ID, notification(context, status))
        } catch (_: SecurityException) {
            // Posting notifications is not permitted; nothing is shown.
        }
    }
}
