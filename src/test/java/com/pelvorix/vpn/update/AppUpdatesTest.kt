/*
 * Runs update checks and downloads against StandInServer's release manifest and APK. The device is
 * set up so the installed app's signer matches the release and a system package installer accepts
 * content APKs. A proxy on a closed local port keeps calls away from fixed mirror addresses. Tests
 * go through AppUpdates.check, UpdateDownloads.start, an UpdateDownloadService built by hand from
 * the started intent, and finally UpdateDownloads.installReady.
 */
package com.pelvorix.vpn.update

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.PersistableBundle
import androidx.test.core.app.ApplicationProvider
import com.pelvorix.vpn.testing.StandInServer
import com.pelvorix.vpn.testing.TestHost
import java.io.File
import java.net.ServerSocket
import java.security.cert.CertificateFactory
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * UpdateArchiveShadow stands in for archive inspection and supplies the signing info that start()
 * sets on the installed package.
 */
@Config(shadows = [UpdateArchiveShadow::class])
@RunWith(RobolectricTestRunner::class)
class AppUpdatesTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val releases = File(TestHost.stubs, "server/updates")
    private val apkPath = "/downloads/vchs-android-paid-release.apk"
    /**
     * The system installer component that start() registers; the install intent must resolve to
     * exactly this one.
     */
    private val installer = ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart")
    private val proxy = mapOf("https.proxyHost" to "127.0.0.1", "http.nonProxyHosts" to "localhost|127.0.0.1|*.example")

    @Before
    fun start() {
        StandInServer.start()
        StandInServer.reset()
        StandInServer.release(115, "1.4.26", File(releases, "release-115.apk"))
        // The update mirrors are fixed addresses that no test may call: a proxy setting sends
        // them to a closed port on this machine.
        proxy.forEach(System::setProperty)
        // ServerSocket(0) takes a free port and closes it again, leaving a port on which nothing
        // listens.
        System.setProperty("https.proxyPort", ServerSocket(0).use { it.localPort }.toString())
        // The device: the installed app's signer, a system package installer, installs allowed.
        val packages = shadowOf(context.packageManager)
        val signer = File(releases, "signer.pem").inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
        // The installed app's signer is the release signer, so a downloaded APK signed by it
        // passes a signer match.
        packages.getInternalMutablePackageInfo(context.packageName).signingInfo = UpdateArchiveShadow.signedBy(listOf(signer.encoded))
        // The installer is marked FLAG_SYSTEM and given a VIEW filter for content URIs of the APK
        // MIME type, so an install intent can resolve to it.
        packages.installPackage(PackageInfo().apply {
            packageName = installer.packageName
            applicationInfo = ApplicationInfo().apply { packageName = installer.packageName; flags = ApplicationInfo.FLAG_SYSTEM }
        })
        packages.addActivityIfNotPresent(installer)
        packages.addIntentFilterForActivity(installer, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("content")
            addDataType("application/vnd.android.package-archive")
        })
        packages.setCanRequestPackageInstalls(true)
    }

    @After
    fun stop() = (proxy.keys + "https.proxyPort").forEach(System::clearProperty)

    /**
     * Counts manifest fetches, which shows whether a check went to the network or answered from
     * its cache.
     */
    private fun manifestRequests() = StandInServer.requests().count { it["path"].asString == "/downloads/android-paid-release.json" }

    /** The "check" button's call, then the download that the panel starts, run by its service. */
    private fun checkAndDownload(): DownloadStatus {
        // The !! fails the test right here if the check finds no newer release.
        val release = runBlocking { AppUpdates.check(context, true, false) }!!
        return download(release)
    }

    /**
     * UpdateDownloads.start only queues a service start; the test builds the service from that
     * intent. It then waits up to 60 real seconds until the state is no longer busy.
     */
    private fun download(release: Release): DownloadStatus {
        UpdateDownloads.start(context, release)
        val started = shadowOf(context).nextStartedService
        assertEquals(UpdateDownloadService::class.java.name, started.component!!.className)
        Robolectric.buildService(UpdateDownloadService::class.java, started).create().startCommand(0, 1)
        return TestHost.awaitInRealTime(60, { UpdateDownloads.state.value }) { !it.busy }
    }

    /**
     * listFiles() is null when the updates directory does not exist, so orEmpty turns that into an
     * empty list.
     */
    private fun downloadedFiles() = File(context.cacheDir, "updates").listFiles().orEmpty().map { it.name }

    /**
     * onStartJob returning true means the job goes on asynchronously, so the test waits for
     * jobFinished. The stored release is code 115, name 1.4.26, the cached hash and a size of 8279
     * bytes.
     */
    @Test
    fun scheduledCheckAndCheckButtonFindTheNewerRelease() {
        AppUpdates.schedule(context)
        val pending = context.getSystemService(JobScheduler::class.java).getPendingJob(UpdateJob.CHECK_ID)!!
        assertEquals(UpdateJob::class.java.name, pending.service.className)
        assertTrue(pending.isPeriodic && pending.isPersisted)
        val job = Robolectric.buildService(UpdateJob::class.java).create().get()
        assertTrue(job.onStartJob(JobParameters(null, null, pending.id, PersistableBundle(), Bundle(), null, 0, false, false, false, null, null, null)))
        assertTrue(TestHost.awaitInRealTime(20, { shadowOf(job).isJobFinished }) { it })
        assertEquals(Release(115, "1.4.26", AppUpdates.cached(context)!!.sha256, 8279), AppUpdates.available.value)
        // Within six hours the scheduled check answers from what it stored; the button forces a check.
        assertEquals(115L, runBlocking { AppUpdates.check(context) }?.code)
        // check(context) with defaults answered from what the job stored, so there is still one
        // manifest fetch; the button's arguments force a second.
        assertEquals(1, manifestRequests())
        assertEquals("1.4.26", runBlocking { AppUpdates.check(context, true, false) }?.name)
        assertEquals(2, manifestRequests())
    }

    @Test
    fun serviceResumesTheDownloadVerifiesItAndOffersTheSystemInstaller() {
        // The first APK response is cut partway, so the service has to resume the download.
        StandInServer.cut(apkPath)
        val status = checkAndDownload()
        assertEquals(DownloadStage.READY, status.stage)
        val apk = UpdateDownloads.apk(context, status.release!!)
        assertArrayEquals(File(releases, "release-115.apk").readBytes(), apk.readBytes())
        // The first answer was cut after half the file; the next asked for the rest.
        assertEquals(listOf(null, "bytes=4139-"), StandInServer.requests().filter { it["path"].asString == apkPath }
            .map { it["range"].takeUnless { range -> range.isJsonNull }?.asString })
        val shown = context.getSystemService(NotificationManager::class.java).activeNotifications.single { it.id == UpdateNotifications.ID }.notification
        assertEquals("Обновление готово", shown.extras.getString(Notification.EXTRA_TITLE))
        // Tapping the "update ready" notification opens the app with OPEN_UPDATES.
        assertEquals(UpdateDownloads.OPEN_UPDATES, shadowOf(shown.contentIntent).savedIntent.action)

        // The panel's "Открыть установку", from the activity that shows it.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertTrue(runBlocking { UpdateDownloads.installReady(activity) })
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(installer, opened.component)
        // The installer receives a content URI on the updates authority with the release code and
        // hash in the query, plus read permission for that URI.
        assertEquals("content://com.pelvorix.vpn.updates/updates/${apk.name}?release=115&sha256=${status.release!!.sha256}", opened.data.toString())
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, opened.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    @Test
    fun aDownloadWithTheWrongHashIsRefused() {
        val release = runBlocking { AppUpdates.check(context, true, false) }!!
        // The same size, one byte changed: what the manifest's hash does not describe.
        val tampered = File(context.cacheDir, "tampered.apk").apply {
            writeBytes(File(releases, "release-115.apk").readBytes().also { it[100] = (it[100] + 1).toByte() })
        }
        StandInServer.release(115, "1.4.26", tampered)
        val status = download(release)
        assertEquals(DownloadStage.ERROR, status.stage)
        // After the hash mismatch, neither the release's APK nor any other file is left in the
        // updates directory.
        assertFalse(UpdateDownloads.apk(context, release).exists())
        assertEquals(emptyList<String>(), downloadedFiles())
    }

    @Test
    fun anOlderVersionIsRefused() {
        // A manifest naming 113 is refused at check time and yields null.
        StandInServer.release(113, "1.4.24", File(releases, "release-113.apk"))
        assertNull(runBlocking { AppUpdates.check(context, true, false) })
        // A manifest that names 115 for an APK of 113 passes size and hash, then fails the version.
        StandInServer.release(115, "1.4.26", File(releases, "release-113.apk"))
        val status = checkAndDownload()
        assertEquals(DownloadStage.ERROR, status.stage)
        assertEquals(emptyList<String>(), downloadedFiles())
    }
}
