/*
 * Tests split tunnelling from the editor screen to the VPN builder. The Compose editor saves a
 * policy into SplitTunnelStore. SplitTunnelRouting then reads that store and applies it to a real
 * VpnService.Builder, whose private config and routes the tests inspect. Apps are faked through
 * Robolectric's package manager, and a "package" binder service is registered so the builder can
 * check them. Further tests cover the refused save while a connection is requested, INCLUDE mode
 * with a missing app, and the store's validation and backup recovery.
 */
package com.pelvorix.vpn.routing

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.IPackageManager
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.RouteInfo
import android.net.VpnService
import android.os.Process
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.pelvorix.vpn.connection.ConnectionPreferences
import com.pelvorix.vpn.ui.screens.SplitTunnelScreen
import com.android.internal.net.VpnConfig
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivityThread
import org.robolectric.shadows.ShadowServiceManager

/**
 * Runs every test on a 400dp by 1600dp screen.
 */
@Config(qualifiers = "w400dp-h1600dp")
@RunWith(RobolectricTestRunner::class)
class SplitTunnelRoutingTest {
    /**
     * A standard test dispatcher runs the editor's effects on the test's main thread: with the
     * rule's default unconfined one, the list load would resume on its I/O thread and lay out
     * the views from there.
     */
    @get:Rule
    @OptIn(ExperimentalTestApi::class)
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Reads and writes the same file the editor and the routing use.
     */
    private val store = SplitTunnelStore(context)

    /** The VPN builder checks each app through the "package" service, which Robolectric leaves out. */
    @Before
    fun packageService() = ShadowServiceManager.addBinderService(
        "package",
        IPackageManager::class.java,
        ShadowActivityThread.getPackageManager() as IPackageManager,
    )

    /**
     * Installs a fake package whose UID is one above the test's own. INTERNET is requested and
     * marked granted only when asked.
     */
    private fun install(packageName: String, grantedInternet: Boolean = false) = shadowOf(context.packageManager).installPackage(
        PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                uid = Process.myUid() + 1
            }
            if (grantedInternet) {
                requestedPermissions = arrayOf(Manifest.permission.INTERNET)
                requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED)
            }
        },
    )

    /** What the VPN builder was given: the app lists, and each route with whether it is excluded. */
    private fun applied(): Triple<List<String>?, List<String>?, Map<String, Boolean>> {
        // A fresh builder for each call, so earlier applications leave nothing behind.
        val builder = Robolectric.buildService(VpnService::class.java).create().get().Builder()
        SplitTunnelRouting(context).apply(builder)
        // The app lists live in the builder's private config, read here by reflection.
        val config = VpnService.Builder::class.java.getDeclaredField("mConfig")
            .apply { isAccessible = true }.get(builder) as VpnConfig
        // RTN_THROW marks a route excluded from the tunnel.
        val routes = builder.routes().associate { it.destination.toString() to (it.type == RouteInfo.RTN_THROW) }
        return Triple(config.allowedApplications, config.disallowedApplications, routes)
    }

    /** An app the editor lists: a launcher activity and the INTERNET permission. */
    private fun installLauncherApp(packageName: String) {
        install(packageName, grantedInternet = true)
        // Registering a launcher intent match is what makes the editor list the app.
        shadowOf(context.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply {
                activityInfo = ActivityInfo().apply {
                    this.packageName = packageName
                    name = "$packageName.Main"
                    // Reads the application info of the package installed just above, so install
                    // must come first.
                    applicationInfo = context.packageManager.getApplicationInfo(packageName, 0)
                }
            },
        )
    }

    /** Opens the editor as the settings screen does, once its rules and app list have loaded. */
    private fun openEditor(onBack: () -> Unit) {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { SplitTunnelScreen(editable = true, onBack = onBack) }
        // Waits up to 5000 ms for the save button, which appears only after the rules and app list
        // have loaded.
        compose.waitUntil(5_000) { compose.onAllNodesWithTag("split-save").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun rulesSavedInTheEditorAreAppliedToTheVpnBuilder() {
        installLauncherApp("org.example.browser")
        var closed = false
        openEditor { closed = true }
        // Turns on LAN bypass, switches to EXCLUDE and selects the app before saving.
        compose.onNodeWithTag("split-lan").performClick()
        compose.onNodeWithTag("split-mode-EXCLUDE").performClick()
        compose.onNodeWithTag("split-app-org.example.browser").performClick()
        compose.onNodeWithTag("split-save").performClick()
        compose.waitForIdle()

        // A successful save closes the editor through onBack.
        assertTrue(closed)
        assertEquals(
            SplitTunnelPolicy(AppRoutingMode.EXCLUDE, excludedApps = setOf("org.example.browser"), bypassLan = true),
            store.load(),
        )
        val (allowed, disallowed, routes) = applied()
        // In EXCLUDE mode only the disallowed list is set.
        assertNull(allowed)
        assertEquals(listOf("org.example.browser"), disallowed)
        // The default route stays in the tunnel. The well-known private, shared-address and
        // link-local ranges are thrown out of it because LAN bypass is on.
        assertEquals(
            mapOf(
                "0.0.0.0/0" to false,
                "10.0.0.0/8" to true,
                "100.64.0.0/10" to true,
                "169.254.0.0/16" to true,
                "172.16.0.0/12" to true,
                "192.168.0.0/16" to true,
            ),
            routes,
        )
    }

    @Test
    fun aSaveIsRefusedWhileAConnectionIsRequested() {
        // A requested connection makes the editor refuse the save.
        ConnectionPreferences(context).rememberConnectionRequested(true)
        var closed = false
        openEditor { closed = true }
        compose.onNodeWithTag("split-lan").performClick()
        compose.onNodeWithTag("split-save").performClick()

        // The error is shown, the editor stays open, and the store keeps the default policy.
        compose.onNodeWithText("Не удалось сохранить правила. Повторите попытку.").assertExists()
        assertFalse(closed)
        assertEquals(SplitTunnelPolicy(), store.load())
    }

    @Test
    fun includedAppsKeepTheAppItselfAndAMissingOneSendsEveryAppThroughTheVpn() {
        // Installed without INTERNET, yet still included.
        install("org.example.mail")
        store.save(SplitTunnelPolicy(AppRoutingMode.INCLUDE, includedApps = setOf("org.example.mail")))
        val (allowed, disallowed, routes) = applied()
        // The app's own package is added to the allowed list beside the chosen one.
        assertEquals(setOf("org.example.mail", context.packageName), allowed!!.toSet())
        assertNull(disallowed)
        assertEquals(mapOf("0.0.0.0/0" to false), routes)

        // A package that is not installed makes the routing drop app filtering entirely, so every
        // app goes through the VPN.
        store.save(SplitTunnelPolicy(AppRoutingMode.INCLUDE, includedApps = setOf("org.example.mail", "org.example.removed")))
        val (allAllowed, allDisallowed, _) = applied()
        assertNull(allAllowed)
        assertNull(allDisallowed)
    }

    @Test
    fun storeRefusesWhatItCouldNotReadBackAndRecoversTheBackup() {
        val saved = SplitTunnelPolicy(AppRoutingMode.EXCLUDE, excludedApps = setOf("org.example.app_2"))
        store.save(saved)
        assertThrows(IllegalArgumentException::class.java) {
            // A name containing spaces is not a valid package name, and the store throws.
            store.save(SplitTunnelPolicy(AppRoutingMode.EXCLUDE, excludedApps = setOf("not a package")))
        }
        assertThrows(IllegalArgumentException::class.java) {
            // A name segment starting with a digit is refused too. The earlier saved policy stays
            // in place.
            store.save(SplitTunnelPolicy(AppRoutingMode.EXCLUDE, excludedApps = setOf("1st.app")))
        }
        assertEquals(saved, store.load())

        // An interrupted write leaves only the backup, which load restores.
        val file = File(context.noBackupFilesDir, "split-tunnel.json")
        // Renaming the file to its backup path stands for a write cut short after the backup was
        // made.
        file.renameTo(File(file.path + ".bak"))
        assertEquals(saved, store.load())
        file.delete()
        // With the main file deleted after the restore, load falls back to the default policy.
        assertEquals(SplitTunnelPolicy(), store.load())
    }
}
