/*
 * Tracks one update download's stage, target release, received bytes and message, and derives the
 * busy flag and percent from them.
 */
package com.pelvorix.vpn.update

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

data class DownloadStatus(
    val stage: DownloadStage = DownloadStage.IDLE,
    val release: Release? = null,
    val bytes: Long = 0,
    val message: String? = null
) {

        val busy
            get() =
                stage == DownloadStage.DOWNLOADING || stage == DownloadStage.VERIFYING


        val percent: Int
            get() {
                // For example, 50 of 200 bytes gives 25; with no release or a zero size the
                // divisor is 1, so any positive byte count clamps to 100.
                return ((bytes.coerceAtLeast(0) * 100) / (release?.size?.coerceAtLeast(1) ?: 1)).coerceIn(0, 100).toInt()
            }

}
