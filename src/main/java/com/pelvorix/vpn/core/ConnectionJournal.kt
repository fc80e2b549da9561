/*
 * Keeps a persisted log of VPN status changes. Each record call stamps the status with wall-clock
 * time, elapsed realtime and the process id, then passes it to a bounded ConnectionHistory. The
 * whole list is rewritten as JSON in private preferences only when the history accepts the entry.
 * At construction the list is loaded from that JSON, and an empty history is used if parsing
 * fails.
 */
package com.pelvorix.vpn.core

import android.content.Context
import android.os.Process
import android.os.SystemClock

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

internal class ConnectionJournal(context: Context) {
    private val store = context.getSharedPreferences("connection_journal", Context.MODE_PRIVATE)
    private val gson = Gson()
    private val history = ConnectionHistory(
        runCatching {
            gson.fromJson<List<ConnectionEvent>>(
                store.getString("events", "[]"),
                object : TypeToken<List<ConnectionEvent>>() {}.type
            ).orEmpty()
        }.getOrDefault(emptyList())
    )

    @Synchronized
    fun record(event: String, status: VpnStatus, requested: Boolean) {
        val entry = ConnectionEvent(
            at = System.currentTimeMillis(),
            elapsed = SystemClock.elapsedRealtime(),
            event = event,
            process = Process.myPid(),
            state = status.state.name,
            ready = status.internetReady,
            guard = status.guardActive,
            requested = requested,
            serverId = status.serverId,
            protocol = status.protocol.name,
            connectedSince = status.connectedSince
        )
        // A skipped duplicate leaves the stored JSON untouched, and apply writes it
        // asynchronously.
        if (history.append(entry)) {
            store.edit().putString("events", gson.toJson(history.snapshot())).apply()
        }
    }

    @Synchronized
    fun snapshot(): List<ConnectionEvent> = history.snapshot()
}
