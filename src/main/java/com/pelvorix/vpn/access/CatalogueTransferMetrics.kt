/*
 * Keeps a bounded history of download attempts for diagnostics. start checks the source label,
 * numbers the attempt and gives it the shared clock. The caller then reports header status, byte
 * counts and a final outcome on the returned Attempt, and summary joins every kept attempt into
 * one string.
 */
package com.pelvorix.vpn.access

internal class CatalogueTransferMetrics(
    private val now: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    class Attempt internal constructor(
        private val id: Long,
        private val source: String,
        private val started: Long,
        private val now: () -> Long,
    ) {
        private var status = 0
        private var headerAt: Long? = null
        private var bytes = 0L
        private var outcome: Outcome? = null
        private var endedAt: Long? = null

        @Synchronized
        fun headers(code: Int) {
            require(code in 100..599)
            // After finish, all further reports are ignored, so the record stays fixed.
            if (endedAt != null) return
            status = code
            // The status is the latest code reported, but the header time is taken only from the
            // first call.
            if (headerAt == null) headerAt = now()
        }

        @Synchronized
        fun consumed(count: Long) {
            if (endedAt != null) return
            // The byte count only grows and is clamped to 0..192_000_001, so a smaller or negative
            // report never lowers it.
            bytes = maxOf(bytes, count.coerceIn(0L, 192_000_001L))
        }

        @Synchronized
        fun finish(result: Outcome) {
            if (endedAt != null) return
            endedAt = now()
            outcome = result
        }

        @Synchronized
        fun summary(): String {
            val end = endedAt ?: now()
            // An attempt that has finished shows its outcome. Otherwise it shows whether it is
            // still waiting for headers or is reading.
            val headerPhase = when {
                outcome != null -> outcome!!.name
                headerAt == null -> "WAIT_HEADERS"
                else -> "READ_PARSE"
            }
            // Both split times are -1 until headers arrive. The read and parse time runs from the
            // headers to the finish, or to now while the attempt is open.
            val headers = headerAt?.let { duration(started, it) } ?: -1L
            val parse = headerAt?.let { duration(it, end) } ?: -1L
            return "$id:$source:$headerPhase:status=$status:headersMs=$headers:readParseMs=$parse:decodedBytes=$bytes:totalMs=${duration(started, end)}"
        }

        private fun duration(from: Long, to: Long) = (to - from).coerceAtLeast(0)
    }

    enum class Outcome { COMPLETE, FAILED, CANCELLED }

    private var sequence = 0L
    private val attempts = ArrayDeque<Attempt>()

    @Synchronized
    fun reset() = attempts.clear()

    @Synchronized
    fun start(source: String): Attempt {
        require(source.length <= 48 && source.matches(Source))
        // At most eight attempts are kept, and the oldest is dropped first. The sequence keeps
        // counting, so ids stay unique after an eviction.
        if (attempts.size == MaxAttempts) attempts.removeFirst()
        sequence += 1
        return Attempt(sequence, source, now(), now).also(attempts::addLast)
    }

    // Only the list copy is taken under this lock. Each attempt then builds its summary under its
    // own lock.
    fun summary(): String = synchronized(this) { attempts.toList() }.joinToString("|") { it.summary() }.ifEmpty { "idle" }

    private companion object {
        const val MaxAttempts = 8
        /**
         * Accepts "public:vpn", "public:physical", or "node:" followed by four dot-separated
         * groups of one to three digits and ":physical".
         */
        val Source = Regex("(?:public:(?:vpn|physical)|node:(?:[0-9]{1,3}\\.){3}[0-9]{1,3}:physical)")
    }
}
