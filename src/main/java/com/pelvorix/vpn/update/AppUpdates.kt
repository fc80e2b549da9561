/*
 * Checks a remote manifest for a newer paid release, downloads its APK and hands it to a system
 * package installer. check() serialises network checks behind a mutex, throttles them to once per
 * six hours using a stored timestamp, and caches the manifest fields in private preferences so
 * cached() can rebuild the offer offline. Both check() and cached() publish the result through the
 * available flow. download() and verifyCachedUpdate() apply the same package, version and signer
 * checks before openInstaller() may be called with the file.
 */
package com.pelvorix.vpn.update

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.SigningInfo
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import com.pelvorix.vpn.BuildConfig
import java.io.File
import java.security.MessageDigest
import kotlin.time.Duration.Companion.hours
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object AppUpdates {
    /**
     * Held for the whole of check(), so concurrent callers cannot both pass the throttle and hit
     * the network, or interleave preference writes.
     */
    private val lock = Mutex()
    private const val PREFERENCES = "paid_release_app_updates"
    // Version code of the installed build; only newer releases are offered.
    private const val VERSION_CODE = BuildConfig.VERSION_CODE.toLong()
    private const val MANIFEST_URL = "https://vpn.vendor.example/downloads/android-paid-release.json"
    val APK_URL = "https://vpn.vendor.example/downloads/vchs-android-paid-release.apk"
    private val transport = UpdateTransport(MANIFEST_URL, APK_URL, true)
    private val mutableAvailable = MutableStateFlow<Release?>(null)
    /**
     * Holds null when the stored or fetched code is not above VERSION_CODE, so observers only see
     * real upgrades.
     */
    val available: StateFlow<Release?> = mutableAvailable.asStateFlow()
    /**
     * Lowercase hex with two digits per byte, matching the format compared against the release
     * hash in verifyCachedUpdate.
     */
    private fun signerIdentityDigest(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * The certificate history is only read for a single signer; with multiple signers the second
     * value is passed as null.
     */
    private fun SigningInfo.identity() = UpdateSignerIdentity(
        apkContentsSigners.mapTo(linkedSetOf()) { signerIdentityDigest(it.toByteArray()) },
        if (hasMultipleSigners()) null else signingCertificateHistory?.map { signerIdentityDigest(it.toByteArray()) },
    )

    /**
     * A null SigningInfo on either side fails in requireNotNull, so a missing signature never
     * reaches the policy.
     */
    private fun requireSigningUpdate(installed: SigningInfo?, candidate: SigningInfo?) = require(
        UpdateSigningPolicy.accepts(requireNotNull(installed).identity(), requireNotNull(candidate).identity())
    ) { "Подпись обновления не соответствует приложению" }

    fun schedule(context: Context) {
        val scheduler = context.getSystemService(JobScheduler::class.java)
        // Returns early if the job is already pending, so repeated calls never reset the six-hour
        // period.
        if (scheduler.getPendingJob(UpdateJob.CHECK_ID) != null) return
        scheduler.schedule(
            JobInfo.Builder(UpdateJob.CHECK_ID, ComponentName(context, UpdateJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(6.hours.inWholeMilliseconds)
                .setPersisted(true)
                .build()
        )
    }

    suspend fun check(context: Context, force: Boolean = false, scheduleInBackground: Boolean = true): Release? = withContext(Dispatchers.IO) {
        lock.withLock {
            val prefs = context.getSharedPreferences(PREFERENCES, 0)
            val now = System.currentTimeMillis()
            val last = prefs.getLong("checked", 0)
            // Example: last is 0 on first run, so now - last is huge and the network is used. If
            // the clock moved back and now < last, the check is also forced instead of trusting a
            // future timestamp.
            if (!force && now >= last && now - last < 6.hours.inWholeMilliseconds) return@withContext cached(context)?.also { release ->
                if (scheduleInBackground) UpdateDownloads.schedulePrefetch(context, release)
            }
            val release = transport.check(context.packageName, VERSION_CODE)
            // The manifest is stored even when it is not newer, so cached() clears a stale offer
            // after the installed build catches up.
            prefs.edit().putLong("checked", now)
                .putLong("code", release.code).putString("name", release.name)
                .putString("hash", release.sha256).putLong("size", release.size).apply()
            // Example: a manifest code of 114 equals VERSION_CODE, so update is null and available
            // is cleared.
            val update = release.takeIf { it.code > VERSION_CODE }
            mutableAvailable.value = update
            if (scheduleInBackground && update != null) UpdateDownloads.schedulePrefetch(context, update)
            update
        }
    }

    fun cached(context: Context): Release? {
        val prefs = context.getSharedPreferences(PREFERENCES, 0)
        val code = prefs.getLong("code", 0)
        // A missing "code" reads as 0, which is never above VERSION_CODE, so no Release is built
        // from empty fields.
        val release = code.takeIf { it > VERSION_CODE }
            ?.let { Release(it, prefs.getString("name", "")!!, prefs.getString("hash", "")!!, prefs.getLong("size", 0)) }
        mutableAvailable.value = release
        return release
    }

    suspend fun download(context: Context, release: Release, progress: (size: Long, complete: Boolean) -> Unit = { _, _ -> }): File = withContext(Dispatchers.IO) {
        val directory = File(context.cacheDir, "updates").apply { mkdirs() }
        val temporary = File(directory, "update.part")
        val output = UpdateDownloads.apk(context, release)
        try {
            // Writes to a temporary name first, so the final file only appears after every check
            // passes.
            transport.download(release, temporary) { progress(it, false) }
            progress(release.size, true)
            val archive = requireNotNull(
                context.packageManager.getPackageArchiveInfo(temporary.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
            )
            val installed = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            // The archive must be this package, must match the manifest code and must be strictly
            // newer than the installed build.
            require(
                archive.packageName == context.packageName &&
                    archive.longVersionCode == release.code &&
                    archive.longVersionCode > installed.longVersionCode
            )
            requireSigningUpdate(installed.signingInfo, archive.signingInfo)
            // Cancellation after verification stops the rename. The catch below then deletes the
            // partial file before the exception propagates.
            ensureActive()
            // A failed rename throws here and also removes the temporary file.
            check(temporary.renameTo(output))
            output
        } catch (exception: Exception) {
            temporary.delete()
            throw exception
        }
    }

    /**
     * Полная повторная проверка скачанного APK: размер, SHA-256, пакет, версия и подпись.
     */
    internal suspend fun verifyCachedUpdate(context: Context, release: Release, file: File) = withContext(Dispatchers.IO) {
        // The size is compared first, so a truncated file fails before the whole file is hashed.
        require(file.length() == release.size)
        val digest = MessageDigest.getInstance("SHA-256")
        // Hashes the file in 64 KiB chunks, so large APKs are never held in memory.
        file.inputStream().use { input -> val buffer = ByteArray(64 * 1024); while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) } }
        require(digest.digest().joinToString("") { "%02x".format(it) } == release.sha256)
        val archive = requireNotNull(
            context.packageManager.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
        )
        val installed = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        require(
            archive.packageName == context.packageName &&
                archive.longVersionCode == release.code &&
                release.code > installed.longVersionCode
        )
        requireSigningUpdate(installed.signingInfo, archive.signingInfo)
    }

    internal fun openInstaller(context: Context, release: Release, file: File): Boolean {
        // Returns false after sending the user to the unknown-sources setting for this app, so the
        // caller must call again once permission is granted.
        if (!context.packageManager.canRequestPackageInstalls()) {
            context.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
            )
            return false
        }
        // The release code and hash are appended as query parameters to the provider URI under the
        // "<package>.updates" authority.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", file).buildUpon()
            .appendQueryParameter("release", release.code.toString())
            .appendQueryParameter("sha256", release.sha256)
            .build()
        val request = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Only system-installed installers are considered.
        val flags = PackageManager.MATCH_DEFAULT_ONLY or PackageManager.MATCH_SYSTEM_ONLY
        val defaultActivity = context.packageManager.resolveActivity(request, flags)?.activityInfo
        val candidates = context.packageManager.queryIntentActivities(request, flags).map { it.activityInfo }
        // Prefers the activity that resolution picks as the default when it is among the system
        // candidates. Otherwise the first candidate is used, and an empty list throws.
        val installer = candidates
            .firstOrNull { it.packageName == defaultActivity?.packageName && it.name == defaultActivity?.name }
            ?: candidates.firstOrNull()
            ?: throw ActivityNotFoundException("Системный установщик APK недоступен")
        // An explicit component is set, so the intent cannot resolve to any activity other than
        // the chosen installer.
        context.startActivity(request.setClassName(installer.packageName, installer.name))
        return true
    }
}
