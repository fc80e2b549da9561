package com.pelvorix.vpn

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Shows Compose content in a Robolectric activity and reads it through the semantics of every
 * window (sheets and dialogs open their own), as Compose's test rule would; that rule is not
 * served by the registry this build uses.
 */
class ComposeScreen(content: @Composable () -> Unit) {
    init {
        // Compose's main-thread dispatcher outlives Robolectric's reset between tests, which drops
        // the runs it had posted while it still counts them as posted; it is told to post anew.
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach {
            AndroidUiDispatcher::class.java.getDeclaredField(it).apply { isAccessible = true }.setBoolean(dispatcher, false)
        }
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent(content = content)
        idle()
    }

    /** Runs frames, animations and posted work for [ms] of the main looper's time. */
    fun idle(ms: Long = 2_000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun nodes(): List<SemanticsNode> = WindowManagerGlobal.getInstance().windowViews
        .flatMap { it.composeRoots() }
        .onEach { it.measureAndLayoutForTest() }
        .flatMap { it.semanticsOwner.unmergedRootSemanticsNode.withDescendants() }

    private fun View.composeRoots(): List<RootForTest> = when (this) {
        is RootForTest -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).composeRoots() }
        else -> emptyList()
    }

    private fun SemanticsNode.withDescendants(): List<SemanticsNode> = listOf(this) + children.flatMap { it.withDescendants() }

    private fun SemanticsNode.named(name: String) = config.getOrNull(SemanticsProperties.TestTag) == name ||
        config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == name }

    val texts: List<String>
        get() = nodes().flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    fun has(name: String): Boolean = nodes().any { it.named(name) }

    /** Taps the node with this test tag or text, or its nearest clickable ancestor. */
    fun click(name: String) {
        val node = nodes().first { it.named(name) }
        val target = generateSequence(node) { it.parent }.first { SemanticsActions.OnClick in it.config }
        target.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Waits for work off the main thread (a file read, a package query) to show [text]. */
    fun waitFor(text: String) {
        repeat(200) {
            if (texts.any { text in it } || has(text)) return
            Thread.sleep(50)
            idle(100)
        }
        throw AssertionError("\"$text\" never shown; shown: $texts")
    }
}
