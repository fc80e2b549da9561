/*
 * Tracks one app update download as a shared StateFlow of DownloadStatus and keeps the release
 * identity and a ready flag in SharedPreferences so a later process can restore them. initialize
 * runs once per process: it deletes stale files and restores the saved release as READY only when
 * the cached file has the exact expected size, otherwise as ERROR. A download starts either
 * through start, which hands the release to UpdateDownloadService, or through prefetch, which runs
 * transfer in the calling coroutine and records its Job in prefetchOwner so cancel can stop it.
 * publish is the single writer that changes both the flow and the saved record after initialize,
 * and installReady checks the cached file before opening the installer.
 */
package com.pelvorix.vpn.update

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.pelvorix.vpn.BuildConfig
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object UpdateDownloads {
    const val OPEN_UPDATES = "com.pelvorix.vpn.OPEN_UPDATES"
    private const val PREFERENCES = "paid_update_download"
    /**
     * Matches the names built by apk(context, release); group 1 is the version code, so
     * "update-42-" followed by 64 hex chars yields 42, which initialize compares with the
     * installed build.
     */
    private val apkName = Regex("update-([0-9]+)-[a-f0-9]{64}\\.apk")
    private val mutable = MutableStateFlow(DownloadStatus())
    val state: StateFlow<DownloadStatus> = mutable.asStateFlow()
    /**
     * Never reset, so after the first call every later initialize in the same process returns at
     * once.
     */
    private var initialized = false
    /**
     * Job of a running prefetch, set and cleared under the object lock; while non-null,
     * claimManual refuses and cancel stops this job instead of contacting the service.
     */
    private var prefetchOwner: Job? = null

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    private fun options(context: Context): SharedPreferences =
        context.getSharedPreferences("paid_update_options", Context.MODE_PRIVATE)
    private fun directory(context: Context) = File(context.cacheDir, "updates")

    // Accepts only newer builds with a plausible size and a hex SHA-256 digest.
    private fun valid(release: Release) =
        release.code > BuildConfig.VERSION_CODE &&
                release.size in 1..300_000_000 && Regex("[a-f0-9]{64}").matches(release.sha256)

    @Synchronized
    fun initialize(context: Context) {
        if (initialized) return
        // The flag is set before the cleanup, so a throw in a later step does not cause another
        // attempt.
        initialized = true
        val saved = preferences(context)
        val legacy = File(directory(context), "melissa-vchs.apk")
        // The partial file is removed unconditionally, so a restored state never starts with it on
        // disk.
        File(directory(context), "update.part").delete()
        // listFiles yields null when the directory is missing, and the safe call then skips the
        // loop; names that do not match the pattern are left alone here.
        directory(context).listFiles()?.forEach { file ->
            val code = apkName.matchEntire(file.name)?.groupValues?.get(1)?.toLongOrNull()
            if (code != null && code <= BuildConfig.VERSION_CODE) file.delete()
        }

        // The defaults of 0, empty strings and size 0 make a missing record fail valid and take
        // the clearing branch.
        val code = saved.getLong("code", 0)
        val restored = Release(
            code,
            saved.getString("name", "").orEmpty(),
            saved.getString("hash", "").orEmpty(),
            saved.getLong("size", 0)
        )

        if (!valid(restored)) {
            // A positive code means a record was saved, so its notification is cancelled before
            // the whole record is cleared.
            if (code > 0) context.getSystemService(NotificationManager::class.java)
                .cancel(UpdateNotifications.ID)
            legacy.delete()
            saved.edit().clear().apply()
            return
        }

        val wasReady = saved.getBoolean("ready", false)
        val current = apk(context, restored)
        // Moves the legacy file to the hash-based name only when the record says ready, the new
        // file is absent and the legacy file has exactly the expected size; the legacy file is
        // deleted in every case afterwards.
        if (wasReady && !current.exists() && legacy.length() == restored.size) legacy.renameTo(current)
        legacy.delete()
        // Readiness needs both the saved flag and an exact length; with a saved size of 5000000
        // and a 4999000-byte file the stage is ERROR with 0 bytes shown. The hash is checked later
        // by installReady.
        val ready = wasReady && current.length() == restored.size
        val stage = if (ready) DownloadStage.READY else DownloadStage.ERROR

        mutable.value = DownloadStatus(
            stage,
            restored,
            if (ready) restored.size else 0,
            if (stage == DownloadStage.ERROR)
                "Загрузка прервалась. Нажмите «Повторить скачивание»." else null
        )
    }

    fun apk(context: Context) =
        state.value.release?.let { apk(context, it) }
            ?: File(directory(context), "melissa-vchs.apk")

    /**
     * require throws IllegalArgumentException for a release that fails valid; putting code and
     * hash in the name keeps different builds in separate files.
     */
    internal fun apk(context: Context, release: Release): File {
        require(valid(release))
        return File(directory(context), "update-${release.code}-${release.sha256}.apk")
    }

    /**
     * The flow is always updated, but preferences are written only when the release or its
     * readiness changes, so frequent progress updates do not rewrite the saved record; a status
     * without a release leaves the record untouched.
     */
    @Synchronized
    internal fun publish(context: Context, status: DownloadStatus) {
        val previous = mutable.value
        mutable.value = status
        val release = status.release ?: return
        val current = status.stage == DownloadStage.READY
        if (previous.release == release &&
            (previous.stage == DownloadStage.READY) == current
        ) return
        preferences(context).edit()
            .putLong("code", release.code)
            .putString("name", release.name)
            .putString("hash", release.sha256)
            .putLong("size", release.size)
            .putBoolean("ready", current)
            .apply()
    }
    /**
     * The cancelled key is only put by markCancelled and removed only by the clear in initialize,
     * since publish never touches it.
     */
    private fun cancelled(context: Context, release: Release) =
        preferences(context).getLong("cancelled", 0) == release.code

    internal fun automaticDownloadsEnabled(context: Context) = false

    @Synchronized
    internal fun setAutomaticDownloads(context: Context, enabled: Boolean) = Unit

    @Synchronized
    internal fun markCancelled(context: Context) {
        val status = state.value
        val release = status.release
        // A cancellation is recorded only while a download for a known release is busy.
        if (status.busy && release != null) {
            val saved = preferences(context)
            saved.edit().putLong("cancelled", release.code).apply()
        }
    }

    @Synchronized
    internal fun schedulePrefetch(context: Context, release: Release, foreground: Boolean = false) = Unit

    private fun eligibleForPrefetch(context: Context, release: Release) = false
    internal fun unmetered(context: Context): Boolean {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        // Returns false when there is no active network or no capabilities for it.
        return manager.getNetworkCapabilities(manager.activeNetwork)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == true
    }

    /**
     * The result means "try again later": true when the network is metered or when a failed
     * transfer may be retried, false otherwise.
     */
    internal suspend fun prefetch(context: Context): Boolean = withContext(Dispatchers.IO) {
        val release = AppUpdates.cached(context) ?: return@withContext false
        // The coroutine's Job is captured here so that cancel can cancel this very prefetch.
        val owner = coroutineContext.job
        // Eligibility, the network check, taking ownership and publishing DOWNLOADING happen under
        // one lock, so claimManual cannot slip in between.
        synchronized(this@UpdateDownloads) {
            initialize(context)
            if (!eligibleForPrefetch(context, release)) return@withContext false
            if (!unmetered(context)) return@withContext true
            prefetchOwner = owner
            publish(context, DownloadStatus(DownloadStage.DOWNLOADING, release))
        }

        var shouldRetry = false
        val finalStatus = try {
            // The lambda is rechecked at each throttled progress report; when it returns false,
            // transfer throws CancellationException.
            transfer(context, release, {
                automaticDownloadsEnabled(context) && unmetered(context)
            })
        } catch (error: Exception) {
            val enabled = automaticDownloadsEnabled(context)
            shouldRetry = enabled && !cancelled(context, release)
            DownloadStatus(
                DownloadStage.ERROR,
                release,
                message = when {
                    !enabled ->
                        "Автозагрузка выключена. Обновление можно скачать вручную."

                    !shouldRetry ->
                        "Загрузка отменена. Можно скачать обновление вручную."

                    error is CancellationException ->
                        "Фоновая загрузка приостановлена. Android запустит её снова, когда сможет."

                    else ->
                        "Не удалось подготовить обновление. Можно повторить скачивание."
                }
            )
        }

        synchronized(this@UpdateDownloads) {
            // Ownership is dropped in the same lock as the final publish, so claimManual sees
            // either the running prefetch or its final status.
            prefetchOwner = null
            publish(context, finalStatus)
            if (finalStatus.stage == DownloadStage.READY) {
                UpdateNotifications.show(context, finalStatus)
            }
        }

        shouldRetry
    }

    internal suspend fun transfer(
        context: Context,
        release: Release,
        allowTransfer: () -> Boolean = { true },
        onProgress: (DownloadStatus) -> Unit = {}
    ): DownloadStatus {
        // Starting at 0 lets the first callback pass the 250 ms throttle.
        var updatedAt = 0L
        AppUpdates.download(context, release) { written, verifying ->
            val now = SystemClock.elapsedRealtime()
            // Progress is reported at most every 250 ms, except at the start and during verification.
            if (written == 0L || verifying || now - updatedAt >= 250L) {
                // Checked only on reported callbacks: with callbacks 100 ms and 300 ms after the
                // last report, the first is skipped and the second checks and publishes.
                if (!allowTransfer()) {
                    throw CancellationException("Требуется сеть без тарификации")
                }
                val status = DownloadStatus(
                    if (verifying) DownloadStage.VERIFYING else DownloadStage.DOWNLOADING,
                    release,
                    written
                )
                publish(context, status)
                onProgress(status)
                updatedAt = now
            }
        }
        // Reached only when AppUpdates.download returns normally; any exception it throws
        // propagates to the caller unchanged.
        return DownloadStatus(
            DownloadStage.READY,
            release,
            release.size
        )
    }

    /**
     * Works only from READY: a failed check sets ERROR, a RuntimeException from openInstaller
     * keeps READY with a message, and a false result keeps READY with a permission hint.
     */
    internal suspend fun installReady(context: Context): Boolean {
        initialize(context)
        val status = state.value
        val release = status.release ?: return false
        if (status.stage != DownloadStage.READY) return false
        val apk = apk(context, release)
        try {
            AppUpdates.verifyCachedUpdate(context, release, apk)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            publishInstallStatus(
                context,
                status,
                status.copy(
                    stage = DownloadStage.ERROR,
                    message = "Файл обновления недоступен или не прошёл проверку. Скачайте его снова."
                )
            )
            return false
        }

        val opened = try {
            AppUpdates.openInstaller(context, release, apk)
        } catch (_: RuntimeException) {
            publishInstallStatus(
                context,
                status,
                status.copy(
                    message = "Не удалось открыть системный установщик. Проверенный файл сохранён."
                )
            )
            return false
        }
        publishInstallStatus(
            context,
            status,
            status.copy(
                message = if (opened) null
                else "Разрешите установку из этого приложения и снова нажмите «Установить обновление»."
            )
        )
        return opened
    }

    @Synchronized
    private fun publishInstallStatus(
        context: Context,
        previous: DownloadStatus,
        next: DownloadStatus
    ) {
        // Publishes only if the state is still the one installReady read, so a download started
        // meanwhile is not overwritten.
        if (state.value == previous) publish(context, next)
    }

    @Synchronized
    fun start(context: Context, release: Release) {
        initialize(context)
        // Calls are ignored while a download is busy or when the release fails valid.
        if (mutable.value.busy || !valid(release)) return
        startTransfer(context, release, automatic = false)
    }

    private fun startTransfer(context: Context, release: Release, automatic: Boolean): Boolean {
        // DOWNLOADING is published before the service starts, so a second start in between sees
        // busy and returns.
        publish(context, DownloadStatus(DownloadStage.DOWNLOADING, release))
        return try {
            ContextCompat.startForegroundService(
                context,
                Intent(context, UpdateDownloadService::class.java)
                    .putExtra("code", release.code)
                    .putExtra("name", release.name)
                    .putExtra("hash", release.sha256)
                    .putExtra("size", release.size)
                    .putExtra("automatic", automatic)
            )
            true
        } catch (_: Exception) {
            publish(
            context,
            DownloadStatus(
                DownloadStage.ERROR,
                release,
                message = "Не удалось начать загрузку. Повторите попытку."
            )
    )
            false
        }
    }

    internal fun claimManual(context: Context, release: Release): Boolean =
        synchronized(this) {
            initialize(context)
            val status = state.value
            // Refuses when a prefetch owns the download or another release is busy; a busy
            // download of the same release is accepted and DOWNLOADING is published again.
            if (prefetchOwner != null || (status.busy && status.release != release)) {
                false
            } else {
                publish(context, DownloadStatus(DownloadStage.DOWNLOADING, release))
                true
            }
        }

    @Synchronized
    fun cancel(context: Context) {
        markCancelled(context)
        // Job.cancel returns Unit, so the elvis branch runs only when no prefetch is running, and
        // then sends the cancel action to the service only while busy.
        prefetchOwner?.cancel()
            ?: if (state.value.busy) context.startService(
                Intent(context, UpdateDownloadService::class.java).setAction("cancel")
            ) else Unit
    }
}
