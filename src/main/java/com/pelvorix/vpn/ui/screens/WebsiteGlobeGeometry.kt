/*
 * Reads land outlines from a bundled JSON asset on Dispatchers.Default and converts each
 * coordinate pair into a GlobeVector. The result is kept in memory so later calls skip parsing.
 */
package com.pelvorix.vpn.ui.screens

import android.content.Context
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object WebsiteGlobeGeometry {
    @Volatile
    private var cached: List<List<GlobeVector>>? = null

    suspend fun load(context: Context): List<List<GlobeVector>> = withContext(Dispatchers.Default) {
        // Double-checked locking: the volatile read skips the lock once the outlines are cached,
        // and the second check inside stops concurrent first callers from each parsing the asset.
        cached ?: synchronized(this) {
            // Thinning a 4-point polygon keeps indices 0, 2 and 3. A 3-point polygon keeps only 0
            // and 2, so the size filter then drops it.
            cached ?: context.assets.open("website-land.json").bufferedReader().use { reader ->
                Gson().fromJson(reader, Array<Array<DoubleArray>>::class.java)
                    // Keep every other point plus the closing one to thin out the outlines.
                    .map { polygon -> polygon.filterIndexed { index, _ -> index % 2 == 0 || index == polygon.lastIndex } }
                    .map { polygon -> polygon.map { coordinate -> GlobeVector.at(coordinate[0], coordinate[1]) } }
                    .filter { it.size >= 3 }
            }.also { cached = it }
        }
    }
}
