package androidx.core.os

import android.text.GraphemeClusterSegmentFinder
import android.text.SegmentFinder
import android.text.TextPaint

import kotlinx.coroutines.internal.`ClassValueCtorCache$cache$1`

object `Profiling$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun m() {}

    @JvmStatic
    fun m(
        instance: `ClassValueCtorCache$cache$1`,
        key: Class<*>,
    ): Any? = instance.get(key)

    @JvmStatic
    fun m(
        sequence: CharSequence,
        paint: TextPaint,
    ): GraphemeClusterSegmentFinder = GraphemeClusterSegmentFinder(sequence, paint)

    /**
     * A null value passes through as null, but any other value that isn't a SegmentFinder throws
     * ClassCastException.
     */
    @JvmStatic
    fun m(
        value: Any?,
    ): SegmentFinder? = value as SegmentFinder?
}
