package com.pelvorix.vpn.testing

import android.app.Application
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import androidkeystore.AndroidKeyStoreProvider
import java.io.File
import java.security.Security

/**
 * The device's parts that Robolectric lacks, set up from inside the test's sandbox: the stand-in
 * AndroidKeyStore provider, and the app's native library folder pointing at stubs/native, where
 * core/ExtraTransport finds the stand-in libmesh_extra.so, and animations off, as on a device set up
 * for tests (the main screen's globe would otherwise ask for a frame every frame, and a screen that
 * an earlier test left behind would keep Compose from going idle). Call install() at the start of
 * a test; it may be called any number of times.
 */
object TestHost {
    val stubs: File = File(System.getProperty("stubs.dir") ?: "stubs").absoluteFile

    fun install() {
        // Robolectric loads the provider class in each sandbox; a provider from another sandbox
        // is replaced by this one's.
        if (Security.getProvider(AndroidKeyStoreProvider.NAME)?.javaClass !== AndroidKeyStoreProvider::class.java) {
            Security.removeProvider(AndroidKeyStoreProvider.NAME)
            Security.addProvider(AndroidKeyStoreProvider())
        }
        val app = ApplicationProvider.getApplicationContext<Application>()
        app.applicationInfo.nativeLibraryDir = File(stubs, "native").path
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }
}
