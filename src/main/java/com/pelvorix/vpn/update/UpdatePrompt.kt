package com.pelvorix.vpn.update

import com.pelvorix.vpn.BuildConfig

/** Whether the update icon may install the already downloaded release. */
internal fun canInstallFromUpdateIcon(
    status: DownloadStatus,
    available: Release?,
    installedCode: Long = BuildConfig.VERSION_CODE.toLong(),
): Boolean {
    // With no downloaded release there is nothing to install.
    val ready = status.release ?: return false
    // The downloaded release must be newer than the installed one and not older than the advertised one.
    return status.stage == DownloadStage.READY &&
        ready.code > installedCode && ready.code >= (available?.code ?: 0L)
}

/** Label for the update action, or null when no action applies. */
internal fun updateActionLabel(
    status: DownloadStatus,
    available: Release?,
    installedCode: Long = BuildConfig.VERSION_CODE.toLong(),
): String? = when {
    // No action while a download is running. Example: installed 114, downloaded 115, advertised
    // 116 gives "Обновить приложение".
    status.busy -> null
    (available?.code ?: 0L) > maxOf(installedCode, status.release?.code ?: 0L) ->
        "Обновить приложение"
    canInstallFromUpdateIcon(status, available, installedCode) -> "Установить обновление"
    (status.release?.code ?: 0L) > installedCode && status.stage == DownloadStage.ERROR -> "Повторить обновление"
    (available?.code ?: 0L) > installedCode -> "Обновить приложение"
    else -> null
}
