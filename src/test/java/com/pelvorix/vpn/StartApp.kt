package com.pelvorix.vpn

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.pelvorix.vpn.testing.StandInServer
import com.pelvorix.vpn.testing.TestHost
import com.pelvorix.vpn.ui.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry

/**
 * The README's start command: the real app in Robolectric as a phone runs it. Robolectric creates
 * MelissaApp from the manifest, then MainActivity; this class plays only the host's part: the
 * device (a validated Wi-Fi network, the key store provider), the stand-in server, and a screen to
 * look at. It prints the texts that the main screen shows and, where Robolectric has native
 * graphics for this machine, writes target/main-screen.png.
 * Not a *Test class, so the test suite leaves it out; run it with -Dtest=StartApp.
 */
@RunWith(StartApp.Host::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    /** Robolectric with native graphics where its native runtime has a library for this machine. */
    class Host(type: Class<*>) : RobolectricTestRunner(type) {
        companion object {
            val platform = System.getProperty("os.name").lowercase().let {
                when {
                    it.startsWith("linux") -> "linux"
                    it.startsWith("mac") -> "mac"
                    else -> "windows"
                }
            } + "/" + System.getProperty("os.arch").let { if (it == "amd64") "x86_64" else it }

            init {
                val drawable = listOf("librobolectric-nativeruntime.so", "librobolectric-nativeruntime.dylib", "robolectric-nativeruntime.dll")
                    .any { Host::class.java.classLoader.getResource("native/$platform/$it") != null }
                if (drawable) System.setProperty("robolectric.graphicsMode", "NATIVE")
            }
        }
    }

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        TestHost.install()
        StandInServer.start()
        TestHost.validatedWifi()
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()
        // The app's first seconds: its start-up calls reach the stand-in server while the screen
        // gets a frame now and then.
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17))
            Thread.sleep(200)
        }

        println("Мелисса ВЧС: the main screen shows")
        windows().forEachIndexed { index, window ->
            if (index > 0) println("-- over it, window ${index + 1}:")
            (window as? RootForTest)?.let { texts(it.semanticsOwner.rootSemanticsNode).forEach { text -> println("  $text") } }
        }

        val png = File(System.getProperty("basedir") ?: ".", "target/main-screen.png")
        if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) != GraphicsMode.Mode.NATIVE) {
            println("No picture: Robolectric has no native graphics for ${Host.platform}; the texts above are the screen.")
            return
        }
        try {
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            png.parentFile.mkdirs()
            png.outputStream().use { check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) { "the PNG encoder refused" } }
            println("Picture of the main screen: $png (${bitmap.width}x${bitmap.height})")
        } catch (failure: Throwable) {
            println("No picture: drawing the screen failed here ($failure); the texts above are the screen.")
        }
    }

    /** The Compose roots of the app's windows, bottom first. */
    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<*>
        fun roots(view: View): List<View> = if (view is RootForTest) listOf(view)
            else (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { roots(group.getChildAt(it)) } }.orEmpty()
        return views.filterIsInstance<View>().flatMap(::roots)
    }

    /** Texts and content descriptions in the order the screen lays them out. */
    private fun texts(node: SemanticsNode): List<String> {
        val own = listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")?.takeIf { it.isNotBlank() },
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "[$it]" },
        )
        return own + node.children.flatMap(::texts)
    }
}
