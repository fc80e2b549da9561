/*
 * Draws an interactive, auto-rotating globe with a lat/long grid, coastline outlines supplied
 * through setGeometry, server markers, a highlighted route and up to two dashed reserve routes
 * that start at a fixed device point. The Choreographer ticker only invalidates the view, and
 * onDraw advances the longitude from wall-clock time, so the speed of rotation does not depend on
 * the frame rate. Every drawing step goes through project, which writes the shared px, py and
 * depth fields. Each caller reads those fields right after the call, before it projects anything
 * else. Horizontal drags override auto-rotation, and onSizeChanged must set the centre, radius and
 * shaders before the globe is drawn at its real size.
 */
package com.pelvorix.vpn.ui.screens

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.os.SystemClock
import android.provider.Settings
import android.view.Choreographer
import android.view.MotionEvent
import android.view.View
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

class WebsiteGlobeView(context: Context) : View(context) {
    private val places = listOf(
        Place("fra-1", 8.68, 50.11), Place("tyo-1", 139.69, 35.68), Place("sin-1", 103.82, 1.35),
        Place("lax-1", -118.24, 34.05), Place("ihc-1", 4.90, 52.37), Place("ihc-2", 5.60, 52.10),
        Place("ch-1", 8.54, 47.38), Place("mchost-ams-1", 4.48, 51.92), Place("fr-1", 2.35, 48.86),
        Place("us-2", 2.35, 48.86), Place("pl-1", 21.01, 52.23), Place("uk-1", -0.12, 51.50),
        Place("es-1", -3.70, 40.42), Place("it-1", 12.49, 41.90), Place("ch-2", 6.14, 46.20),
        Place("fr-2", 4.84, 45.76), Place("de-2", 13.40, 52.52), Place("hel-1", 24.94, 60.17),
        Place("ihc-3", 4.90, 52.37), Place("ihc-4", 4.90, 52.37), Place("mchost-ams-2", 4.90, 52.37),
        Place("mchost-nl-3", 4.49, 52.16), Place("firstvds-ams-1", 4.90, 52.37),
        Place("firstvds-ams-2", 4.90, 52.37)
    )
    /**
     * associateBy keeps the last Place for a repeated id; every id lookup in setRoute,
     * setReserveRoutes and backgroundArcs goes through this map.
     */
    private val byId = places.associateBy { it.id }
    /**
     * Fixed origin of the main route and of every reserve route; it is drawn with a label, and
     * userLocationIsSchematic reports it as such.
     */
    private val device = Place("device", 37.60, 55.75)
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(224, 249, 255); textSize = 10f * resources.displayMetrics.density
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
    }
    // Parallels every 15 degrees and meridians every 20 degrees.
    private val grid = buildList {
        // This gives 11 parallels of 121 points each, spanning -180 to 180 inclusive so each ring
        // closes, and 18 meridians of 61 points each, spanning pole to pole.
        for (latitude in -75..75 step 15) add((0..120).map { GlobeVector.at(it * 3.0 - 180.0, latitude.toDouble()) })
        for (longitude in -180 until 180 step 20) add((0..60).map { GlobeVector.at(longitude.toDouble(), it * 3.0 - 90.0) })
    }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val sphere = Paint(Paint.ANTI_ALIAS_FLAG)
    private val halo = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    private val density = resources.displayMetrics.density
    private var coastlines: List<List<GlobeVector>> = emptyList()
    private var selected: List<Place> = emptyList()
    private var arcs: List<Arc> = emptyList()
    private var reservePlaces: List<List<Place>> = emptyList()
    private var reserveArcs: List<List<Arc>> = emptyList()
    private val reserveColor = Color.rgb(185, 163, 255)
    val reserveRouteCount: Int get() = reservePlaces.size
    val reserveSegmentCount: Int get() = reserveArcs.sumOf { it.size }
    /**
     * Dashes are 5 dp on and 4 dp off, scaled by screen density.
     */
    private val reserveDashes by lazy { DashPathEffect(floatArrayOf(5f * density, 4f * density), 0f) }
    /**
     * getValue throws on an unknown id, so each pair here must name an entry of places.
     */
    private val backgroundArcs by lazy {
        listOf("lax-1" to "tyo-1", "sin-1" to "hel-1", "uk-1" to "tyo-1")
            .map { (start, end) -> arc(byId.getValue(start), byId.getValue(end)) }
    }
    /**
     * Setting the same value again skips the redraw; the value picks dimmed or full route colours
     * and turns the moving dots on or off.
     */
    var connected = false
        set(value) { if (field != value) { field = value; invalidate() } }
    /**
     * Angles are in degrees; drags can push longitude outside 0..360, and the next animated
     * frame's % 360 then wraps it.
     */
    private var longitude = 48f
    private var latitude = 24f
    private var previousFrameAt = 0L
    private var elapsed = 0L
    private var active = false
    private var tickerPosted = false
    private var lastTick = 0L
    var renderedFrames = 0L
        private set
    var totalRenderNanos = 0L
        private set
    val countryCount: Int get() = coastlines.size
    val routeSegmentCount: Int get() = arcs.size
    val sceneLongitude: Float get() = longitude
    val userLocationIsSchematic: Boolean get() = true
    /**
     * The getter is true only while animation is requested and a frame callback is pending. The
     * setter clears previousFrameAt so that the first frame after resuming uses a delta of 0
     * instead of a jump.
     */
    var sceneActive: Boolean
        get() = active && tickerPosted
        set(value) {
            if (active != value) { active = value; previousFrameAt = 0L }
            syncTicker()
        }
    private val choreographer by lazy { Choreographer.getInstance() }
    // Keeps requesting frames while animating, but redraws at most every 32 ms.
    private val ticker = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            // This is cleared first so that, if canAnimate fails, the state correctly records that
            // no callback is queued.
            tickerPosted = false
            if (!canAnimate()) return
            // A 32 ms gate at 60 Hz (16.7 ms per frame) invalidates about every second vsync;
            // lastTick starts at 0, so the first frame always redraws.
            if (frameTimeNanos - lastTick >= 32_000_000L) {
                lastTick = frameTimeNanos
                invalidate()
            }
            tickerPosted = true
            choreographer.postFrameCallback(this)
        }
    }
    private var centerX = 0f; private var centerY = 0f; private var radius = 0f
    private var downX = 0f; private var downY = 0f; private var downLon = 0f; private var downLat = 0f
    private var dragging = false
    /**
     * Rotation sines and cosines are cached once per onDraw so that project does no trigonometry
     * for each point.
     */
    private var cosLon = 1f; private var sinLon = 0f; private var cosLat = 1f; private var sinLat = 0f
    /**
     * These are scratch outputs of project and are overwritten by each call.
     */
    private var px = 0f; private var py = 0f; private var depth = 0f

    init {
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES)
        // Clickable so that a tap without a drag reaches performClick.
        isClickable = true
    }

    internal fun setGeometry(value: List<List<GlobeVector>>) {
        coastlines = value
        invalidate()
    }

    /**
     * Unknown ids are dropped one by one. For example, ["fra-1","bad","tyo-1"] becomes
     * device→fra-1→tyo-1, giving two arcs, and the last arc is drawn amber. An unchanged list
     * keeps the existing arcs, and an empty list removes them all.
     */
    fun setRoute(ids: List<String>) {
        val next = ids.mapNotNull(byId::get)
        if (next == selected) return
        selected = next
        val route = if (next.isEmpty()) emptyList() else listOf(device) + next
        arcs = route.zipWithNext { start, end -> arc(start, end) }
        invalidate()
    }

    /**
     * Only the first two routes are considered, and a route is discarded whole if it is empty,
     * longer than 3 ids, or holds any unknown id. The lift uses the index among the kept routes,
     * 0.25 then 0.31, so the two routes separate visually.
     */
    fun setReserveRoutes(routes: List<List<String>>) {
        val allowed = routes.take(2).mapNotNull { ids ->
            ids.takeIf { it.isNotEmpty() && it.size <= 3 && it.all(byId::containsKey) }
        }.map { ids -> ids.map(byId::getValue) }
        if (allowed == reservePlaces) return
        reservePlaces = allowed
        reserveArcs = allowed.mapIndexed { index, route ->
            (listOf(device) + route).zipWithNext { start, end ->
                arc(start, end, lift = 0.25f + index * 0.06f)
            }
        }
        invalidate()
    }

    /**
     * An animator duration scale of 0 stops auto-rotation; if the setting cannot be read,
     * animation stays allowed.
     */
    private fun canAnimate(): Boolean = active && isAttachedToWindow && windowVisibility == VISIBLE && isShown &&
        runCatching { Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f }.getOrDefault(true)

    /**
     * Repeated calls are harmless: a callback is posted only if none is pending, and it is removed
     * otherwise.
     */
    private fun syncTicker() {
        if (canAnimate()) { if (!tickerPosted) { tickerPosted = true; choreographer.postFrameCallback(ticker) } }
        else { choreographer.removeFrameCallback(ticker); tickerPosted = false; previousFrameAt = 0L }
    }
    override fun onAttachedToWindow() { super.onAttachedToWindow(); syncTicker() }
    override fun onDetachedFromWindow() { choreographer.removeFrameCallback(ticker); tickerPosted = false; previousFrameAt = 0L; super.onDetachedFromWindow() }
    override fun onWindowVisibilityChanged(visibility: Int) { super.onWindowVisibilityChanged(visibility); if (isAttachedToWindow) syncTicker() }
    override fun onVisibilityChanged(changedView: View, visibility: Int) { super.onVisibilityChanged(changedView, visibility); if (isAttachedToWindow) syncTicker() }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        // A zero-sized layout is ignored, which keeps the previous geometry and shaders.
        if (width <= 0 || height <= 0) return
        centerX = width / 2f; centerY = height / 2f
        // For example, a 400×300 px view gives min(170, 141) = 141 px, so the globe fits the
        // tighter axis with a margin left for the halo.
        radius = minOf(width * .425f, height * .470f)
        sphere.shader = RadialGradient(centerX - radius * .35f, centerY - radius * .40f, radius * 1.25f,
            intArrayOf(Color.rgb(16, 58, 77), Color.rgb(8, 33, 46), Color.rgb(2, 13, 21)),
            floatArrayOf(0f, .65f, 1f), Shader.TileMode.CLAMP)
        // The halo colour peaks at 83% of 1.22·radius and is transparent at 60% and at the edge,
        // giving a ring just outside the sphere.
        halo.shader = RadialGradient(centerX, centerY, radius * 1.22f,
            intArrayOf(Color.TRANSPARENT, Color.argb(24, 8, 188, 243), Color.TRANSPARENT),
            floatArrayOf(.60f, .83f, 1f), Shader.TileMode.CLAMP)
    }

    /**
     * The vector is turned about the vertical axis by longitude, then tilted by latitude; depth >
     * 0 means the point faces the viewer. height scales the radius so that arcs can float above
     * the surface, and screen y is flipped because canvas y grows downward.
     */
    private fun project(vector: GlobeVector, height: Float = 1f) {
        val x1 = vector.x * cosLon - vector.z * sinLon
        val z1 = vector.x * sinLon + vector.z * cosLon
        val y1 = vector.y * cosLat - z1 * sinLat
        depth = vector.y * sinLat + z1 * cosLat
        px = centerX + x1 * radius * height
        py = centerY - y1 * radius * height
    }

    // Spherical interpolation between both places, raised above the surface by a sine profile.
    private fun arc(a: Place, b: Place, lift: Float = 0.19f): Arc {
        val start = a.vector
        val end = b.vector
        // Clamping keeps acos in its domain when float rounding pushes the dot product just past
        // ±1.
        val dot = (start.x * end.x + start.y * end.y + start.z * end.z).coerceIn(-1f, 1f).toDouble()
        val omega = acos(dot)
        // Falls back to 1.0 to avoid dividing by zero when omega is near 0 or π.
        val sinOmega = sin(omega).takeIf { abs(it) > 1e-7 } ?: 1.0
        val vectors = ArrayList<GlobeVector>(81)
        repeat(81) { step ->
            val t = step / 80.0
            val s1 = sin((1.0 - t) * omega) / sinOmega
            val s2 = sin(t * omega) / sinOmega
            vectors += GlobeVector(
                (start.x * s1 + end.x * s2).toFloat(),
                (start.y * s1 + end.y * s2).toFloat(),
                (start.z * s1 + end.z * s2).toFloat()
            )
        }
        val heights = ArrayList<Float>(81)
        // The height profile is 1 + lift·sin(πt), which peaks at step 40; with the default lift,
        // the midpoint sits at 1.19 radii.
        repeat(81) { step -> heights += 1f + lift * sin(step / 80.0 * PI).toFloat() }
        return Arc(vectors, heights)
    }

    /**
     * Hidden points break the polyline into separate subpaths rather than drawing a chord across
     * the back of the sphere. A fill is applied only when every point is visible, because closing
     * a partly hidden outline would join unrelated pieces. The stroke width is given in dp.
     */
    private fun drawLine(canvas: Canvas, points: List<GlobeVector>, color: Int, width: Float, heights: List<Float>? = null, fillInterior: Boolean = false) {
        path.rewind()
        var first = true
        var visibleAll = true
        points.forEachIndexed { index, vector ->
            project(vector, heights?.get(index) ?: 1f)
            if (depth > 0f) {
                if (first) path.moveTo(px, py) else path.lineTo(px, py); first = false
            } else { visibleAll = false; first = true }
        }
        if (fillInterior && visibleAll) {
            path.close()
            fill.color = Color.argb(32, 34, 113, 135)
            canvas.drawPath(path, fill)
        }
        line.color = color
        line.strokeWidth = width * density
        canvas.drawPath(path, line)
    }

    override fun onDraw(canvas: Canvas) {
        val started = System.nanoTime()
        val now = SystemClock.uptimeMillis()
        // The delta is capped at 80 ms, so after a stall the globe turns at most 80 × 0.0022 =
        // 0.176°. At 2.2°/s, a full turn takes about 164 s.
        val delta = if (previousFrameAt == 0L) 0L else (now - previousFrameAt).coerceAtMost(80L)
        previousFrameAt = now
        if (canAnimate() && !dragging) { longitude = (longitude + delta * .0022f) % 360f; elapsed += delta }
        sinLon = sin(Math.toRadians(longitude.toDouble())).toFloat(); cosLon = cos(Math.toRadians(longitude.toDouble())).toFloat()
        sinLat = sin(Math.toRadians(latitude.toDouble())).toFloat(); cosLat = cos(Math.toRadians(latitude.toDouble())).toFloat()

        canvas.drawCircle(centerX, centerY, radius * 1.22f, halo)
        // The 40 star positions come from fixed modular products, so they stay the same from frame
        // to frame. Stars within 4 dp outside the rim are skipped, and indices 0, 9, 18, 27 and 36
        // are drawn larger.
        repeat(40) { index ->
            val x = (((index * 713.37) % 997.0) / 997.0 * width).toFloat()
            val y = (((index * 391.71) % 991.0) / 991.0 * height).toFloat()
            if (hypot(x - centerX, y - centerY) > radius + 4f * density) {
                fill.color = Color.argb(68, 104, 221, 235)
                canvas.drawCircle(x, y, if (index % 9 == 0) density * 0.8f else density * 0.4f, fill)
            }
        }
        canvas.drawCircle(centerX, centerY, radius, sphere)
        // The drawing order sets the layering: grid, coastlines, rim, background arcs, reserve,
        // route, markers, then device on top.
        for (line in grid) drawLine(canvas, line, Color.argb(27, 44, 185, 206), .55f)
        for (line in coastlines) drawLine(canvas, line, Color.argb(105, 101, 209, 224), .60f, fillInterior = true)
        line.color = Color.argb(140, 58, 205, 231); line.strokeWidth = density * 0.8f
        canvas.drawCircle(centerX, centerY, radius, line)

        for (arc in backgroundArcs) drawLine(canvas, arc.vectors, Color.argb(40, 61, 204, 233), .7f, arc.heights)
        if (reserveArcs.isNotEmpty()) {
            line.pathEffect = reserveDashes
            for (routeArcs in reserveArcs) for (arc in routeArcs) drawLine(canvas, arc.vectors, reserveColor, 1.4f, arc.heights)
            // The shared line paint must lose the dash effect here, or later strokes would also be
            // dashed.
            line.pathEffect = null
        }
        arcs.forEachIndexed { index, arc ->
            val activeColor = if (index == arcs.lastIndex) Color.rgb(244, 194, 122) else Color.rgb(67, 230, 245)
            // When not connected, the colour keeps its RGB but its alpha becomes 0xB4 (180).
            val drawnColor = if (connected) activeColor else (activeColor and 0x00FFFFFF) or (0xB4 shl 24)
            drawLine(canvas, arc.vectors, drawnColor, 1.3f, arc.heights)
            if (connected) repeat(2) { offset ->
                val step = (((elapsed / 4200.0 + offset * .5) % 1.0) * 80).toInt()
                project(arc.vectors[step], arc.heights[step])
                if (depth > 0f) { fill.color = Color.rgb(227, 255, 255); canvas.drawCircle(px, py, density * 1.6f, fill) }
            }
        }

        for (place in places) {
            project(place.vector)
            // The 0.04 threshold hides markers lying almost on the rim, where they would crowd the
            // silhouette.
            if (depth > .04f) {
                val chosen = place in selected
                fill.color = if (chosen) Color.argb(45, 245, 194, 115) else Color.TRANSPARENT
                if (chosen) canvas.drawCircle(px, py, density * 8f, fill)
                fill.color = if (chosen) Color.rgb(245, 194, 115) else Color.argb(170, 70, 231, 243)
                canvas.drawCircle(px, py, density * if (chosen) 2.8f else 1.4f, fill)
            }
        }
        reservePlaces.forEachIndexed { routeIndex, route -> for (place in route) {
            project(place.vector)
            if (depth > .04f) {
                line.color = reserveColor; line.strokeWidth = density * 1.1f
                // The ring radius grows by 3 dp per route index, so places shared by both reserve
                // routes show two rings.
                canvas.drawCircle(px, py, density * (6f + routeIndex * 3f), line)
            }
        } }

        project(device.vector)
        if (depth > .04f) {
            fill.color = Color.argb(55, 135, 238, 255); canvas.drawCircle(px, py, density * 13f, fill)
            fill.color = Color.rgb(218, 251, 255); canvas.drawCircle(px, py - density * 3f, density * 2.4f, fill)
            canvas.drawRoundRect(px - density * 4f, py + density, px + density * 4f, py + density * 5f, density * 2f, density * 2f, fill)
            canvas.drawText("Вы · условно", px + density * 16f, py + density * 3f, labelPaint)
        }
        // These counters let callers work out the mean draw time as totalRenderNanos /
        // renderedFrames.
        renderedFrames++
        totalRenderNanos += System.nanoTime() - started
    }

    /**
     * A drag starts only after horizontal movement exceeds 8 dp and outweighs vertical movement.
     * It then also tracks vertical movement at 0.28° per dp across and 0.23° per dp down, with
     * latitude held within ±65°. Release without a drag counts as a click.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downX = event.x; downY = event.y; downLon = longitude; downLat = latitude; dragging = false; return true }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - downX; val dy = event.y - downY
                if (dragging || abs(dx) > abs(dy) && abs(dx) > 8f * density) {
                    // Stops a scrolling parent from taking the gesture once the globe owns it.
                    dragging = true; parent.requestDisallowInterceptTouchEvent(true)
                    longitude = downLon - dx / density * .28f
                    latitude = (downLat + dy / density * .23f).coerceIn(-65f, 65f); invalidate()
                }
                return true
            }
            MotionEvent.ACTION_UP -> { if (!dragging) performClick(); dragging = false; parent.requestDisallowInterceptTouchEvent(false); return true }
            MotionEvent.ACTION_CANCEL -> { dragging = false; return true }
        }
        return super.onTouchEvent(event)
    }

    override fun performClick(): Boolean { super.performClick(); return true }
    /**
     * The vector is computed once at construction and reused by every projection.
     */
    private data class Place(val id: String, val lon: Double, val lat: Double) { val vector = GlobeVector.at(lon, lat) }
    private data class Arc(val vectors: List<GlobeVector>, val heights: List<Float>)
}
