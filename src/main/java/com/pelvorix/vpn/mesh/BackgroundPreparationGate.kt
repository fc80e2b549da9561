/*
 * Throttles background preparation: a started attempt blocks new ones for five minutes, and a
 * success blocks them for an hour.
 */
package com.pelvorix.vpn.mesh

internal class BackgroundPreparationGate {
    private var nextAttemptAt = 0L

    fun begin(now: Long): Boolean {
        if (now < nextAttemptAt) return false
        nextAttemptAt = now + 5 * 60 * 1000L
        return true
    }

    fun succeeded(now: Long) {
        nextAttemptAt = now + 60 * 60 * 1000L
    }
}
