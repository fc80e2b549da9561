/*
 * Describes an update release; its size is the divisor for DownloadStatus.percent.
 */
package com.pelvorix.vpn.update

data class Release(
    val code: Long,
    val name: String,
    val sha256: String,
    val size: Long
)
