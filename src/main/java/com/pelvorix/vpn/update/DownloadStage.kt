/*
 * Stages an update download passes through; DOWNLOADING and VERIFYING count as busy.
 */
package com.pelvorix.vpn.update

enum class DownloadStage { IDLE, DOWNLOADING, VERIFYING, READY, ERROR }
