/*
 * Draws the route-map, mode-dial and protocol-selector widgets used by the VPN screens, and maps
 * each MeshMode to an accent color. RouteMap scales fixed design coordinates onto a Canvas and
 * joins the selected node ids into a curved chain that starts at a fixed origin point. ModeDial
 * draws a quarter-circle arc, reads touches and accessibility actions into a mode index, and sends
 * the result back only through onMode, so the caller owns the selected mode. ProtocolTestPanel
 * draws one dot per known protocol and reports picks and clears through onSelect.
 */
package com.pelvorix.vpn.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Headphones
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MicNone
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.PeopleOutline
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.material.icons.outlined.Radio
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material.icons.outlined.Tv
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelvorix.vpn.connection.ManualConnectionSelection
import com.pelvorix.vpn.data.model.ProtocolType
import com.pelvorix.vpn.mesh.MeshMode

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

val MeshGold = Color(0xFFE7CF96)
val MeshMuted = Color(0xFF929BAB)
private val RouteMap = Color(0xFF101927)
private val RouteGrid = Color(0xFF1B2636)
private val RouteLand = Color(0xFF263449)
private val DialSurface = Color(0xFF101927)
private val DialStroke = Color(0xFF192333)
/**
 * The three mode accent colors below are reachable from outside only through modeAccent.
 */
private val ModeStandard = Color(0xFF62E5AC)
private val ModeMesh = Color(0xFF66B8FF)
private val ModeHidden = Color(0xFFFFAD54)

/**
 * The when has no else branch, so it has to cover every MeshMode value; a new mode needs an entry
 * here.
 */
fun modeAccent(mode: MeshMode): Color = when (mode) {
    MeshMode.STANDARD -> ModeStandard
    MeshMode.MESH -> ModeMesh
    MeshMode.HIDDEN -> ModeHidden
}

/**
 * Draws the route inside a fixed 400-unit-wide design space. Node ids without an entry in
 * positions are left off the map but still count in the spoken node total.
 */
@Composable
fun RouteMap(nodeIds: List<String>, confirmed: Boolean, accent: Color) {
    // Each string holds x y pairs separated by single spaces; chunked(2) turns them into polygon
    // vertices. remember parses them once per composition, not on every redraw.
    val land = remember {
        listOf(
            "17 40 43 25 69 28 84 18 112 26 128 43 112 55 95 58 86 78 71 91 60 78 43 74 37 60 22 56",
            "86 94 109 99 122 116 114 138 103 155 95 177 87 160 83 138 74 119",
            "131 13 153 8 164 20 152 38 136 33",
            "180 43 194 32 212 34 225 44 214 56 198 61 184 54",
            "187 70 211 65 231 78 228 104 213 134 199 143 190 120 179 103 176 83",
            "215 35 243 22 278 26 298 18 328 29 362 27 383 43 373 64 350 65 339 84 321 81 310 102 299 90 281 78 268 88 251 70 235 66 225 53",
            "280 99 295 103 308 124 326 128 336 142 322 149 308 136 294 131",
            "326 144 348 137 368 151 372 171 354 178 335 169 321 156"
        ).map { raw -> raw.split(' ').map(String::toFloat).chunked(2).map { Offset(it[0], it[1]) } }
    }
    // Design-space coordinates for each node id, with x in 0..400 and y in 0..190. Unknown ids
    // simply get no point.
    val positions = mapOf(
        "fra-1" to Offset(201f, 48f), "ihc-1" to Offset(187f, 38f), "ihc-2" to Offset(176f, 50f),
        "lax-1" to Offset(42f, 61f), "sin-1" to Offset(311f, 111f), "tyo-1" to Offset(355f, 60f),
        "firstvds-1" to Offset(164f, 40f), "mchost-ams-1" to Offset(179f, 65f), "ch-1" to Offset(203f, 69f),
        "fr-1" to Offset(188f, 64f), "us-2" to Offset(188f, 64f), "ihc-3" to Offset(172f, 29f),
        "pl-1" to Offset(213f, 42f), "uk-1" to Offset(158f, 42f), "es-1" to Offset(165f, 83f),
        "it-1" to Offset(213f, 85f), "ch-2" to Offset(197f, 73f), "fr-2" to Offset(180f, 73f),
        "de-2" to Offset(202f, 49f), "ihc-4" to Offset(184f, 48f), "mchost-ams-2" to Offset(181f, 58f),
        "hel-1" to Offset(230f, 25f)
    )
    // Keeps the order of nodeIds, so the chain below follows the route order.
    val points = nodeIds.mapNotNull(positions::get)
    Canvas(
        Modifier
            .fillMaxWidth()
            .aspectRatio(400f / 140f)
            .background(RouteMap, RoundedCornerShape(22.dp))
            .border(1.dp, MeshGold.copy(alpha = 0.13f), RoundedCornerShape(22.dp))
            .semantics {
                // Uses nodeIds.size, not points.size, so ids missing from positions still count in
                // the spoken total.
                contentDescription = "Схематичная карта: ${nodeIds.size} узла. ${
                    if (confirmed) "Соединение подтверждено" else "Предпросмотр маршрута"
                }"
            }
    ) {
        // Maps x so that 400 design units fill the width. The curve lift and other sizes are
        // multiplied by this same factor.
        val scale = size.width / 400f
        // y is divided by 190, not 140, so the 0..190 design height fits the 400:140 box. For
        // example, at 400x140 px, (201, 48) maps to (201, 35.4).
        fun p(v: Offset) = Offset(v.x * scale, v.y * size.height / 190f)
        // Five vertical grid lines at sixths of the width and three horizontal lines at quarters
        // of the height, each inset 8 dp from the edges.
        for (index in 1 until 6) drawLine(RouteGrid, Offset(size.width * index / 6, 8.dp.toPx()), Offset(size.width * index / 6, size.height - 8.dp.toPx()))
        for (index in 1 until 4) drawLine(RouteGrid, Offset(8.dp.toPx(), size.height * index / 4), Offset(size.width - 8.dp.toPx(), size.height * index / 4))
        land.forEach { polygon ->
            val path = Path()
            // The first vertex starts the path and each later vertex adds an edge. close() then
            // joins the last vertex back to the first before the fill and the outline are drawn.
            polygon.forEachIndexed { index, point -> val mapped = p(point); if (index == 0) path.moveTo(mapped.x, mapped.y) else path.lineTo(mapped.x, mapped.y) }
            path.close()
            drawPath(path, RouteLand)
            drawPath(path, Color(0xFF43536A), style = Stroke(0.7.dp.toPx()))
        }
        // Nodes not in the current route still appear as faint dots, so the whole node set stays
        // visible.
        positions.filterKeys { ids -> ids !in nodeIds }.values.forEach { drawCircle(MeshGold.copy(alpha = 0.25f), 2.dp.toPx(), p(it)) }
        if (points.isNotEmpty()) {
            // The chain always starts from this fixed design point, so one node gives one curve
            // and n nodes give n curves.
            val root = Offset(300f, 42f)
            val chain = listOf(root) + points
            val lineColor = if (confirmed) accent else MeshGold.copy(alpha = 0.55f)
            // zipWithNext yields consecutive pairs, so each hop is drawn as its own curve, a wide
            // faint stroke under a thin solid one.
            chain.zipWithNext().forEach { (from, to) ->
                val a = p(from)
                val b = p(to)
                val curve = Path().apply {
                    moveTo(a.x, a.y)
                    // The control point sits halfway across and 22 scaled units above the higher
                    // endpoint (smaller y), so every hop bows upward.
                    quadraticTo((a.x + b.x) / 2f, min(a.y, b.y) - 22f * scale, b.x, b.y)
                }
                drawPath(curve, lineColor.copy(alpha = 0.1f), style = Stroke(8.dp.toPx(), cap = StrokeCap.Round))
                drawPath(curve, lineColor, style = Stroke(1.8f.dp.toPx(), cap = StrokeCap.Round))
            }
            // Node markers are three stacked circles (halo, dark ring, colored core), drawn after
            // the curves so they cover the line ends.
            points.forEach { point ->
                val mapped = p(point)
                drawCircle(lineColor.copy(alpha = 0.16f), 11.dp.toPx(), mapped)
                drawCircle(Color(0xFF0B101C), 5.dp.toPx(), mapped)
                drawCircle(lineColor, 3.2f.dp.toPx(), mapped)
            }
            val rootPoint = p(root)
            drawCircle(lineColor, 3.dp.toPx(), rootPoint + Offset(0f, -4.dp.toPx()))
            // A circle 4 dp above the origin point plus the upper half of a 12x10 dp oval (start
            // 180, sweep 180) mark the chain start.
            drawArc(lineColor, 180f, 180f, false, rootPoint + Offset(-6.dp.toPx(), 2.dp.toPx()), Size(12.dp.toPx(), 10.dp.toPx()), style = Stroke(2.dp.toPx()))
        }
    }
}

/**
 * Shows the committed mode, or a drag preview while a finger is on the arc. A new mode is reported
 * through onMode only when modeAllowed accepts it.
 */
@Composable
fun ModeDial(
    mode: MeshMode,
    ready: Boolean,
    transitioning: Boolean,
    changeServerEnabled: Boolean,
    onChangeServer: () -> Unit,
    powerEnabled: Boolean,
    powerLabel: String,
    powerDescription: String,
    modeAllowed: (MeshMode) -> Boolean,
    onMode: (MeshMode) -> Unit,
    onPower: () -> Unit
) {
    val modes = listOf(MeshMode.STANDARD, MeshMode.MESH, MeshMode.HIDDEN)
    // A mode missing from the list falls back to index 0 instead of -1.
    val modeIndex = modes.indexOf(mode).coerceAtLeast(0)
    // Holds the in-drag preview index. It is non-null only while a pointer is down on an allowed
    // part of the arc.
    var dragIndex by remember { mutableStateOf<Int?>(null) }
    // pointerInput(Unit) starts its coroutine once and never restarts it. These wrappers let that
    // loop call the newest lambdas after recomposition.
    val currentModeAllowed by rememberUpdatedState(modeAllowed)
    val currentOnMode by rememberUpdatedState(onMode)
    // The drag preview wins over the committed mode, so the dot follows the finger before onMode
    // runs.
    val activeIndex = dragIndex ?: modeIndex
    val accent = modeAccent(mode)
    // The three groups line up with mode indices. At index 0 every group is lit, at 1 groups 1 and
    // 2, and at 2 only group 2. The x and y values are fractions of the dial width.
    val activityHints = remember {
        listOf(
            listOf(
                ActivityHint("Видео", Icons.Outlined.PlayCircle, 0.09f, 0.18f),
                ActivityHint("Фильмы", Icons.Outlined.Movie, 0.25f, 0.18f),
                ActivityHint("Музыка", Icons.Outlined.Headphones, 0.41f, 0.18f),
                ActivityHint("Игры", Icons.Outlined.SportsEsports, 0.57f, 0.18f),
                ActivityHint("Звонки", Icons.Outlined.Videocam, 0.73f, 0.18f),
                ActivityHint("ТВ", Icons.Outlined.Tv, 0.09f, 0.32f),
                ActivityHint("Эфир", Icons.Outlined.Radio, 0.25f, 0.32f),
                ActivityHint("Подкасты", Icons.Outlined.Mic, 0.41f, 0.32f),
                ActivityHint("Файлы", Icons.Outlined.Download, 0.57f, 0.32f)
            ),
            listOf(
                ActivityHint("Сайты", Icons.Outlined.Language, 0.08f, 0.55f),
                ActivityHint("Соцсети", Icons.Outlined.PeopleOutline, 0.24f, 0.55f),
                ActivityHint("Голосовые", Icons.Outlined.MicNone, 0.08f, 0.7f),
                ActivityHint("Фото", Icons.Outlined.Image, 0.24f, 0.7f)
            ),
            listOf(
                ActivityHint("Мессенджеры", Icons.Outlined.Forum, 0.065f, 0.92f),
                ActivityHint("Переписка", Icons.Outlined.ChatBubbleOutline, 0.19f, 0.92f)
            )
        )
    }

    // The aspect ratio forces a square box, so maxWidth also stands for the height in every offset
    // below.
    BoxWithConstraints(Modifier.widthIn(max = 270.dp).fillMaxWidth().aspectRatio(1f)) {
        Canvas(
            Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    // Must match dialCenter and dialRadius in the draw block, or touches will not
                    // line up with the drawn dot.
                    val center = Offset(size.width * 0.91f, size.height * 0.91f)
                    val radius = size.width * 0.61f

                    // Maps a touch on the dial arc to a mode index, or null when outside the arc band.
                    fun readableIndex(touch: Offset): Int? {
                        val distance = (touch - center).getDistance()
                        // Only touches inside the band from 0.62 to 1.38 radii count, and anything
                        // in the top 44 % of the box is rejected. On a square box the 90-degree
                        // point on the arc lies at 30 % height, so index 0 is reached only from
                        // the inner part of the band.
                        if (distance < radius * 0.62f || distance > radius * 1.38f || touch.y <= size.height * 0.44f) return null
                        // The y difference is flipped so angles run counterclockwise from the
                        // right, then wrapped into 0..360. A touch straight left of the center
                        // gives 180, which is index 2.
                        val degrees = (Math.toDegrees(atan2(center.y - touch.y, touch.x - center.x).toDouble()) + 360).let { if (it >= 360) it - 360 else it }
                        return when {
                            // Only 65 to 205 degrees maps to a mode, split at 112.5 and 157.5,
                            // halfway between the dots drawn at 90, 135 and 180.
                            degrees > 205f || degrees < 65f -> null
                            degrees < 112.5f -> 0
                            degrees < 157.5f -> 1
                            else -> 2
                        }
                    }

                    awaitPointerEventScope {
                        while (true) {
                            // Events are read on the Initial pass, ahead of the Main pass. The
                            // loop skips events with no fresh, unconsumed press.
                            val down = awaitPointerEvent(PointerEventPass.Initial)
                                .changes.firstOrNull { it.pressed && !it.isConsumed } ?: continue
                            // The down event sets the preview but is not consumed.
                            dragIndex = readableIndex(down.position)?.takeIf { currentModeAllowed(modes[it]) }
                            while (true) {
                                val event = awaitPointerEvent(PointerEventPass.Initial)
                                // Tracks only the pointer that started the gesture. The gesture
                                // ends when that pointer is released or its change disappears.
                                val change = event.changes.find { it.id == down.id } ?: break
                                if (!change.pressed) break
                                val index = readableIndex(change.position)
                                    ?.takeIf { modes.indices.contains(it) && currentModeAllowed(modes[it]) }
                                // Moving off the arc or onto a disallowed mode clears the preview,
                                // which cancels the pick unless the finger comes back. Only moves
                                // that land on an allowed mode are consumed.
                                dragIndex = index
                                if (index != null) change.consume()
                            }
                            // The mode is checked again at release, because allowance may change
                            // during the drag. dragIndex is always cleared so the dot goes back to
                            // the committed mode.
                            val targetIndex = dragIndex
                            if (targetIndex != null && currentModeAllowed(modes[targetIndex])) currentOnMode(modes[targetIndex])
                            dragIndex = null
                        }
                    }
                }
                .semantics {
                    contentDescription = "Дуга выбора режима"
                    // Exposes the mode as a value in 0..2 with one step between the ends, giving
                    // three positions for accessibility adjustments.
                    progressBarRangeInfo = ProgressBarRangeInfo(modeIndex.toFloat(), 0f..2f, 1)
                    setProgress { value ->
                        val target = modes[value.roundToInt().coerceIn(0, 2)]
                        val accepted = modeAllowed(target)
                        if (accepted) onMode(target)
                        accepted
                    }
                }
        ) {
            val dialRadius = size.width * 0.61f
            val dialCenter = Offset(size.width * 0.91f, size.height * 0.91f)
            drawArc(
                color = MeshGold.copy(alpha = 0.55f),
                startAngle = 180f,
                sweepAngle = 90f,
                useCenter = false,
                topLeft = dialCenter - Offset(dialRadius, dialRadius),
                size = Size(dialRadius * 2, dialRadius * 2),
                style = Stroke(2.dp.toPx(), cap = StrokeCap.Round)
            )
            // Index 0, 1 and 2 give 90, 135 and 180 degrees, which all lie on the drawn arc from
            // 180 to 270. With a 270 px box, index 1 sits near (129, 129).
            val angle = (activeIndex * 45 + 90) * Math.PI / 180
            val dot = dialCenter + Offset((dialRadius * cos(angle)).toFloat(), (-dialRadius * sin(angle)).toFloat())
            drawCircle(MeshGold.copy(alpha = 0.1f), 20.dp.toPx(), dot)
            drawCircle(DialSurface, 12.dp.toPx(), dot)
            drawCircle(MeshGold, 8.dp.toPx(), dot)
            drawCircle(DialSurface, 3.dp.toPx(), dot)
        }

        // The text labels give a tappable, radio-role path to each mode alongside the arc. A label
        // is disabled when modeAllowed rejects its mode.
        listOf("Прямой", "Маршрутный", "Скрытый").forEachIndexed { index, label ->
            Text(label, Modifier.offset(y = maxWidth * listOf(0f, .36f, .73f)[index]).selectable(selected = index == modeIndex, enabled = modeAllowed(modes[index]), role = Role.RadioButton) { onMode(modes[index]) }.padding(4.dp, 8.dp), if (index == modeIndex) MeshGold else MeshMuted, fontSize = 14.sp)
        }

        // A hint is lit when its group index is at or above the committed mode index. This uses
        // modeIndex, not activeIndex, so hints do not change during a drag.
        activityHints.forEachIndexed { group, hints ->
            hints.forEach { hint ->
                val included = group >= modeIndex
                // Subtracting 19 dp centers each 38 dp circle on its fractional point.
                Box(Modifier.offset(x = maxWidth * hint.x - 19.dp, y = maxWidth * hint.y - 19.dp).size(38.dp).background(if (included) DialStroke else Color(0xFF111925), CircleShape).semantics {
                    contentDescription = "${hint.name}: ${if (included) "подходит для режима" else "в этом режиме может быть медленнее"}"
                }, contentAlignment = Alignment.Center) {
                    Icon(hint.icon, null, Modifier.size(25.dp), tint = if (included) MeshGold else MeshMuted.copy(alpha = .4f))
                }
            }
        }

        // The power button is 38 % of the dial width, and half of that is subtracted so it is
        // centered at 69 %, 67 % of the width.
        val buttonSize = maxWidth * 0.38f
        val half = buttonSize / 2
        Surface(
            onClick = onPower,
            modifier = Modifier.offset(maxWidth * .69f - half, maxWidth * .67f - half).size(buttonSize).semantics { contentDescription = powerDescription },
            enabled = powerEnabled,
            shape = CircleShape,
            color = if (ready) accent.copy(alpha = 0.18f) else Color(0xFF151F2E),
            tonalElevation = 0.dp,
            shadowElevation = if (ready) 22.dp else 8.dp,
            border = BorderStroke(2.dp, if (ready) accent else MeshGold.copy(alpha = 0.7f))
        ) {
            Column(Modifier.fillMaxSize().background(Brush.radialGradient(listOf(if (ready) accent.copy(.16f) else Color.Transparent, Color.Transparent))), Arrangement.Center, Alignment.CenterHorizontally) {
                // While transitioning, a spinner replaces the power icon. The label below stays in
                // place.
                if (transitioning) CircularProgressIndicator(Modifier.size(42.dp), color = MeshGold, strokeWidth = 3.dp)
                else Icon(Icons.Outlined.PowerSettingsNew, null, Modifier.size(52.dp), tint = if (ready) accent else MeshGold)
                Spacer(Modifier.height(6.dp))
                Text(powerLabel, color = if (ready) accent else MeshGold, fontSize = 11.sp)
            }
        }
        // The 48 dp button is centered at 92 %, 87 % of the width. Its border dims when
        // changeServerEnabled is false.
        FilledIconButton(
            onClick = onChangeServer,
            modifier = Modifier
                .offset(maxWidth * .92f - 24.dp, maxWidth * .87f - 24.dp)
                .size(48.dp)
                .border(1.dp, MeshGold.copy(alpha = if (changeServerEnabled) .45f else .12f), CircleShape),
            enabled = changeServerEnabled,
            colors = IconButtonDefaults.filledIconButtonColors(
            containerColor = Color(0xFF1C2839),
            contentColor = MeshGold,
            disabledContainerColor = Color(0xFF111A28),
            disabledContentColor = MeshMuted.copy(alpha = .45f)
        )
        ) { Icon(Icons.Outlined.Dns, "Сменить сервер") }
    }
}

/**
 * The dot highlight shows the confirmed protocol, not the chosen one. chosen only decides whether
 * the clear button appears.
 */
@Composable
fun ProtocolTestPanel(
    issued: List<ProtocolType>,
    confirmed: ProtocolType?,
    chosen: ProtocolType?,
    enabled: Boolean,
    onSelect: (ProtocolType?) -> Unit
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        ManualConnectionSelection.protocols.forEachIndexed { index, item ->
            val active = item == confirmed
            // Every protocol gets a dot, but a dot is clickable only when the panel is enabled and
            // the protocol is in issued. Its spoken label uses its 1-based position.
            Box(
                Modifier
                    .size(48.dp)
                    .clickable(enabled = enabled && item in issued) { onSelect(item) }
                    .semantics { contentDescription = "Канал ${index + 1}: ${if (active) "активен" else "не активен"}" },
                contentAlignment = Alignment.Center
            ) {
                if (active) Box(Modifier.size(36.dp).background(Brush.radialGradient(listOf(MeshGold.copy(.5f), Color.Transparent)), CircleShape))
                Box(Modifier.size(12.dp).background(if (active) MeshGold else Color(0xFF505969), CircleShape).border(1.dp, if (active) Color(0xFFFFE8BC) else Color(0xFF687181), CircleShape))
            }
        }
        // Passes null to onSelect to clear the manual pick. The button is shown only while a
        // choice exists.
        if (chosen != null) TextButton(onClick = { onSelect(null) }, enabled = enabled, contentPadding = PaddingValues(4.dp)) { Text("Снять") }
    }
}
