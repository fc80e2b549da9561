/*
 * Keeps a bounded, oldest-first list of connection events and drops the oldest entry once the
 * limit is passed.
 */
package com.pelvorix.vpn.core

internal class ConnectionHistory(
    initial: List<ConnectionEvent> = emptyList(),
    private val limit: Int = 512
) {
    init { require(limit > 0) }

    private val entries = initial.takeLast(limit).toMutableList()

    fun append(entry: ConnectionEvent): Boolean {
        // The check below copies the last entry's timestamps into the new one, so data-class
        // equality compares only the remaining fields.
        val last = entries.lastOrNull()
        // A state entry that only repeats the previous state entry is skipped.
        if (
            entry.event == "state" &&
            last?.event == "state" &&
            entry.copy(at = last.at, elapsed = last.elapsed) == last
        ) return false
        entries.add(entry)
        if (entries.size > limit) entries.removeAt(0)
        return true
    }

    fun snapshot(): List<ConnectionEvent> = entries.toList()
}
