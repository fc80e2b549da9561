/*
 * Turns a flow of record lists into a flow of decoded lists. For the first snapshot it emits a
 * quickly decoded preview, runs afterPreview, then emits the full list, optionally refreshed
 * first. Later snapshots are decoded in full. A non-null decodeAll result replaces per-record
 * decoding.
 */
package com.pelvorix.vpn.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

fun <T, R> Flow<List<T>>.decodeWithPreview(
    previewSize: Int = 32,
    afterPreview: suspend () -> Unit = {},
    refreshAfterPreview: suspend () -> List<T>? = { null },
    selectPreview: (List<T>) -> List<T> = { records -> records.take(previewSize) },
    decodeAll: (suspend (List<T>) -> List<R>?)? = null,
    decode: (T) -> R
): Flow<List<R>> {
    return flow {
        require(previewSize > 0)
        var firstSnapshot = true
        collect { records ->
            if (firstSnapshot) {
                firstSnapshot = false
                // Trimming again keeps a custom selectPreview within previewSize.
                val preview = selectPreview(records).take(previewSize)
                emit(preview.map(decode))
                afterPreview()
                // With 20 records and previewSize 32, the sizes match and no second emission
                // follows.
                if (preview.size == records.size) {
                    return@collect
                }
                // A null refresh falls back to the snapshot already collected.
                val fresh = refreshAfterPreview() ?: records
                emit(decodeAll?.invoke(fresh) ?: fresh.map(decode))
            } else {
                emit(decodeAll?.invoke(records) ?: records.map(decode))
            }
        }
    }
}
