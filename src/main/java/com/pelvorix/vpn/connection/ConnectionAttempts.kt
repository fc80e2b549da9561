package com.pelvorix.vpn.connection

import com.pelvorix.vpn.data.model.ServerConfig
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Shared failover helpers: put the servers in the order to try them, try them one by one, and wait a
 * bounded time for an attempt to be confirmed or to fail.
 */
internal object ConnectionAttempts {
    /**
     * Order to try servers in: the caller's pick, then the last server that worked, then the rest in
     * config order. Duplicate ids are dropped and servers without a config are skipped.
     *
     * When [excludedId] is set, the list is rotated to start right after [excludedId] and wrap around,
     * and [excludedId] itself is left out; the preferred and last successful servers are ignored then.
     */
    fun ordered(
        servers: List<ServerConfig>,
        preferredId: String?,
        lastSuccessfulId: String?,
        excludedId: String? = null,
    ): List<ServerConfig> {
        // De-duplicating first means the first entry with each id fixes its position and config.
        val distinct = servers.distinctBy { it.id }
        if (excludedId != null) {
            val index = distinct.indexOfFirst { it.id == excludedId }
            // Start right after the excluded server and wrap around.
            val rotated = if (index >= 0) distinct.drop(index + 1) + distinct.take(index) else distinct
            return rotated.filter { it.configText.isNotBlank() && it.id != excludedId }
        }
        val usable = distinct.filter { it.configText.isNotBlank() }
        // A preferred server that has no config falls back to the last successful one. A null id
        // matches nothing.
        val preferred = usable.firstOrNull { it.id == preferredId } ?: usable.firstOrNull { it.id == lastSuccessfulId }
        return listOfNotNull(preferred) + usable.filter { it.id != preferred?.id }
    }

    /**
     * Tries [attempt] for each candidate in order and stops at the first success. Returns the winner,
     * or `null` when every candidate failed. Checks for cancellation before each attempt.
     */
    suspend fun run(
        candidates: List<ServerConfig>,
        attempt: suspend (ServerConfig) -> Boolean,
    ): ServerConfig? {
        for (server in candidates) {
            // Throws once the caller is cancelled, so no further server is tried after
            // cancellation.
            coroutineContext.ensureActive()
            if (attempt(server)) {
                return server
            }
        }
        return null
    }

    /**
     * Polls [refresh] once a second while it reports [AttemptResponse.WAITING]. Returns `true` only
     * for [AttemptResponse.CONFIRMED]; a failure or running out of [timeoutMillis] gives `false`.
     */
    suspend fun awaitResponse(
        timeoutMillis: Long,
        refresh: suspend () -> AttemptResponse,
    ): Boolean = withTimeoutOrNull(timeoutMillis) {
        // The first check runs at once. The whole loop, refresh calls included, is bounded by
        // timeoutMillis, and a timeout yields null, which maps to false.
        var response = refresh()
        while (response == AttemptResponse.WAITING) {
            delay(1_000)
            response = refresh()
        }
        response == AttemptResponse.CONFIRMED
    } ?: false

}
