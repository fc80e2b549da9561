package com.pelvorix.vpn.diagnostics

// Thirty seconds between upload starts, the same as the first retry backoff.
internal const val DIAGNOSTICS_MIN_UPLOAD_SPACING_MS = 30_000L

/**
 * Spaces the upload starts of one worker on the monotonic clock, so a wall-clock jump cannot
 * make the worker send back to back. reset() (collection disabled) and idle() (nothing left to
 * send) both end the spacing, so the next worker may send at once.
 */
internal class DiagnosticsUploadTiming(private val elapsedRealtime: () -> Long) {
    private var lastStartedAt: Long? = null

    @Synchronized
    fun reset() {
        lastStartedAt = null
    }

    @Synchronized
    fun delayUntilAllowedMs(): Long {
        val started = lastStartedAt ?: return 0L
        return (started + DIAGNOSTICS_MIN_UPLOAD_SPACING_MS - elapsedRealtime())
            .coerceIn(0L, DIAGNOSTICS_MIN_UPLOAD_SPACING_MS)
    }

    @Synchronized
    fun started() {
        lastStartedAt = elapsedRealtime()
    }

    @Synchronized
    fun idle() {
        lastStartedAt = null
    }
}
