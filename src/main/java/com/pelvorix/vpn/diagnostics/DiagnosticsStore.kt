/*
 * Persistence contract for stored diagnostics state. By default, clear saves a freshly built
 * default state, so it can throw IOException just as save can.
 */
package com.pelvorix.vpn.diagnostics

import java.io.IOException

internal interface DiagnosticsStore {
    fun load(): DiagnosticsStoredState

    @Throws(IOException::class)
    fun save(value: DiagnosticsStoredState)

    @Throws(IOException::class)
    fun clear() = save(DiagnosticsStoredState())
}
