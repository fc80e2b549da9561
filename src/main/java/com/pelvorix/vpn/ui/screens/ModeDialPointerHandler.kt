/*
 * Turns drag gestures on a quarter-circle dial into a chosen mesh mode. A drag that starts near
 * the arc arms the gesture, and each move writes the index under the finger into the shared
 * preview state. Drag end commits that index through the latest callbacks, and cancel only clears
 * it.
 */
package com.pelvorix.vpn.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import com.pelvorix.vpn.mesh.MeshMode
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.roundToInt

internal class ModeDialPointerHandler(
  private val preview: MutableState<Int?>,
  private val modes: List<MeshMode>,
  private val latestAllowed: State<(MeshMode) -> Boolean>,
  private val latestSelect: State<(MeshMode) -> Unit>,
) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    // This is set only at drag start, so a drag that begins off the arc stays ignored and is never
    // consumed.
    var active = false
    // Example on a 400 by 400 box: the pivot is (364, 364) and the radius is 244 px, so a touch
    // must lie within 26 dp of that arc and no more than 24 dp right of or below the pivot.
    detectDragGestures(
      onDragStart = { start ->
        val pivot = Offset(size.width * 0.91f, size.height * 0.91f)
        val radius = size.width * 0.61f
        active = start.x <= pivot.x + 24.dp.toPx() &&
          start.y <= pivot.y + 24.dp.toPx() &&
          abs((start - pivot).getDistance() - radius) < 26.dp.toPx()
        if (active) preview.value = pick(start)
      },
      onDragEnd = {
        preview.value?.let { selected ->
          if (latestAllowed.value(modes[selected])) {
            // The allowed check runs at release, so a disallowed mode is dropped while the preview
            // is still cleared.
            latestSelect.value(modes[selected])
          }
        }
        preview.value = null
        active = false
      },
      onDragCancel = {
        preview.value = null
        active = false
      },
      onDrag = { change, _ ->
        if (active) {
          // This marks the move as consumed, so handlers that respect consumption skip it.
          change.consume()
          preview.value = pick(change.position)
        }
      },
    )
  }

  // Maps the angle around the bottom-right pivot (90..180 degrees) to a mode index 0..2.
  private fun PointerInputScope.pick(position: Offset): Int {
    val pivot = Offset(size.width * 0.91f, size.height * 0.91f)
    // Y is flipped because screen y grows downward, so straight up is 90 and straight left is 180.
    // Angles below -90 (left of the pivot, slightly below it) are folded past 180.
    val degrees = (atan2(pivot.y - position.y, position.x - pivot.x) * 180 / PI).let { if (it < -90.0) it + 360.0 else it }
    // Example: 135 degrees gives (135 - 90) / 45 = 1, so the index is 1, while 112 degrees gives
    // 0.49, which rounds to 0. Because the index can reach 2, modes needs at least three entries.
    return (((degrees.coerceIn(90.0, 180.0) - 90.0) / 45.0).roundToInt()).coerceIn(0, 2)
  }
}
