/*
 * One-shot cancellation signal. Callbacks registered before cancel run once when cancel is called,
 * and later ones run immediately.
 */
package com.pelvorix.vpn.diagnostics

import java.util.concurrent.atomic.AtomicBoolean

internal class DiagnosticsCancellation {
    private val cancelled = AtomicBoolean(false)
    private val callbacks = mutableListOf<() -> Unit>()

    val isCancelled: Boolean get() = cancelled.get()

    fun onCancel(callback: () -> Unit) {
        synchronized(callbacks) {
            // Checked under the lock, so a callback is either queued before cancel drains the list
            // or run directly, and never lost.
            if (!cancelled.get()) {
                callbacks += callback
                return
            }
        }
        callback()
    }

    fun cancel() {
        if (!cancelled.compareAndSet(false, true)) return
        val pending = synchronized(callbacks) { callbacks.toList().also { callbacks.clear() } }
        // Failures are swallowed so every callback still runs.
        pending.forEach { runCatching(it) }
    }
}
