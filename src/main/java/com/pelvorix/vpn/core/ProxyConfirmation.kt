/*
 * Holds the last confirmed proxy running and blocking flags under a generation counter. Invalidate
 * bumps the generation and clears both flags. Confirm applies flags only when the caller's
 * generation matches, so replies tied to an earlier generation are rejected.
 */
package com.pelvorix.vpn.core

internal class ProxyConfirmation {
    var generation: Long = 0
        private set

    var running: Boolean = false
        private set

    var blocking: Boolean = false
        private set

    fun invalidate() {
        generation++
        running = false
        blocking = false
    }

    fun confirm(expectedGeneration: Long, running: Boolean, blocking: Boolean): Boolean {
        if (expectedGeneration != generation) return false
        this.running = running
        this.blocking = blocking
        return true
    }
}
