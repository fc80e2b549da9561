package com.pelvorix.vpn.testing

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import androidkeystore.AndroidKeyStoreProvider
import com.pelvorix.vpn.connection.VpnDisclosurePolicy
import com.pelvorix.vpn.core.ProxyVpnService
import com.pelvorix.vpn.core.TransportSlot0Service
import com.pelvorix.vpn.core.TransportSlot1Service
import com.pelvorix.vpn.core.TransportSlot2Service
import com.pelvorix.vpn.core.TransportSlotService
import java.io.File
import java.security.Security
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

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

    /**
     * Runs the main looper, its clock moving [step] ms a round of 20 real ms, until what [read]
     * gives meets [done]; fails after a minute.
     */
    fun <T> poll(read: () -> T, step: Long = 20, done: (T) -> Boolean): T {
        val deadline = System.currentTimeMillis() + 60_000
        while (true) {
            read().let { if (done(it)) return it else check(System.currentTimeMillis() < deadline) { "Stayed $it" } }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            Thread.sleep(20)
        }
    }

    /**
     * Runs the main looper, the device's monotonic clock keeping pace with the real one, until what
     * [read] gives meets [done] or [seconds] pass; gives the last value read.
     */
    fun <T> awaitInRealTime(seconds: Long, read: () -> T, done: (T) -> Boolean): T {
        val deadline = System.currentTimeMillis() + seconds * 1000
        var now = System.currentTimeMillis()
        while (true) {
            val current = read()
            if (done(current) || now > deadline) return current
            Thread.sleep(100)
            val before = now
            now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - before))
        }
    }

    /**
     * Makes the Wi-Fi network the active one, validated, on wlan0: the device's physical network
     * (Robolectric's default active network has net id 0, which no real network has). Gives it.
     */
    fun validatedWifi(): Network {
        val manager = ApplicationProvider.getApplicationContext<Application>().getSystemService(ConnectivityManager::class.java)
        val connectivity = shadowOf(manager)
        connectivity.setActiveNetworkInfo(manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI))
        val network = manager.activeNetwork!!
        connectivity.setNetworkCapabilities(
            network,
            NetworkCapabilities.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED).build(),
        )
        connectivity.setLinkProperties(network, LinkProperties().apply { interfaceName = "wlan0" })
        return network
    }

    /**
     * A device ready to connect: VPN permission granted, the app's disclosure accepted in its
     * dialog, and the services that the VPN service binds created (bindConnectionServices).
     */
    fun readyToConnect(services: MutableList<ServiceController<out Service>>): ServiceController<ProxyVpnService> {
        ShadowVpnService.setPrepareResult(null)
        ApplicationProvider.getApplicationContext<Application>().getSharedPreferences("permission_prompts", Context.MODE_PRIVATE)
            .edit().putBoolean(VpnDisclosurePolicy.STORE_ACCEPTANCE_KEY, true).commit()
        return bindConnectionServices(services)
    }

    /**
     * Plays Android's part for the services that the VPN service binds: creates the proxy and the
     * three transport slots and hands each one's binder to whoever binds it. Their controllers go
     * to [services], for the test to destroy; the proxy's is returned.
     */
    fun bindConnectionServices(services: MutableList<ServiceController<out Service>>): ServiceController<ProxyVpnService> {
        fun <T : Service> bound(type: Class<T>, action: String): ServiceController<T> =
            Robolectric.buildService(type).create().also { services += it }.also {
                val app = ApplicationProvider.getApplicationContext<Application>()
                val intent = Intent(app, type).setAction(action)
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, type), it.get().onBind(intent))
            }
        return bound(ProxyVpnService::class.java, ProxyVpnService.CONTROL).also {
            listOf(TransportSlot0Service::class.java, TransportSlot1Service::class.java, TransportSlot2Service::class.java)
                .forEach { bound(it, TransportSlotService.CONTROL) }
        }
    }
}
