/*
 * Keeps the latest diagnostic marker and a rolling history of the last twelve. Each history entry
 * is prefixed with a running sequence number that keeps counting after older entries are dropped.
 */
package com.pelvorix.vpn.access

/**
 * Low-cardinality, bounded record of catalogue and activation request markers. Markers that do
 * not match the allowed pattern are stored as "unsupported".
 */
class CatalogueRequestDiagnostics {
    private var sequence = 0L
    private var current = "idle"
    private val entries = ArrayDeque<String>()

    @Synchronized
    fun latest(): String = current

    @Synchronized
    fun history(): List<String> = entries.toList()

    @Synchronized
    fun record(marker: String) {
        // The length cap is checked before the regex runs on the marker.
        val safe = if (marker.length <= MAX_MARKER_LENGTH && marker.matches(ALLOWED)) marker else "unsupported"
        current = safe
        sequence += 1
        // Drops the oldest entry so the history never exceeds twelve.
        if (entries.size == HISTORY_LIMIT) entries.removeFirst()
        entries.addLast("$sequence:$safe")
    }

    private companion object {
        const val MAX_MARKER_LENGTH = 192
        const val HISTORY_LIMIT = 12
        const val HTTP_OR_REQUEST = "(?:request|http:[1-5][0-9]{2})"
        const val FAILURE = "(?:TIMEOUT|DNS|UNREACHABLE|CERTIFICATE|TLS|NETWORK|RESPONSE)"
        private val ALLOWED =
            Regex(
                "(?:idle|activation:(?:public|pinned):$HTTP_OR_REQUEST(?::failed:[A-Za-z0-9_]{0,64})?|" +
                    "public:(?:vpn|physical):$HTTP_OR_REQUEST(?::failed:[A-Za-z0-9_]{0,64}:$FAILURE)?|" +
                    "node:(?:[0-9]{1,3}\\.){3}[0-9]{1,3}:physical:" +
                    "(?:$HTTP_OR_REQUEST|cancelled|failed:$FAILURE))",
            )
    }
}
