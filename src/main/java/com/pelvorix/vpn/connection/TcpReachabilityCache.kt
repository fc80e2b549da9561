package com.pelvorix.vpn.connection

/**
 * Short in-memory reachability cache. Invalidation advances a generation so
 * probes started before it cannot store stale results.
 */
class TcpReachabilityCache(
    private val maxEntries: Int = 256
) {
    private data class Entry(val recordedAtMillis: Long, val reachable: Boolean)

    private var generation = 0L
    private val entries = LinkedHashMap<String, Entry>()

    init {
        require(maxEntries > 0)
    }

    @Synchronized
    fun snapshot(): Long = generation

    /** Returns a cached result only when both the generation and age are valid. */
    @Synchronized
    fun get(key: String, snapshot: Long, nowMillis: Long): Boolean? {
        if (snapshot != generation) return null
        val entry = entries[key] ?: return null
        val age = nowMillis - entry.recordedAtMillis
        // Unreachable results expire after 1 s and reachable ones after 20 s, so failures are
        // retried soon.
        val ttl = if (entry.reachable) {
            20_000L
        } else {
            1_000L
        }
        // A negative age, from the clock moving back, also evicts. Example: recorded at 1000, now
        // 21000 gives age 20000, which expires a reachable entry.
        if (age !in 0 until ttl) {
            entries.remove(key)
            return null
        }
        return entry.reachable
    }

    /** Stores an observation only if the caller still owns the generation. */
    fun record(key: String, snapshot: Long, reachable: Boolean, nowMillis: Long): Boolean =
        synchronized(this) {
            // A probe started before invalidate() cannot store its result.
            if (snapshot != generation) return false
            // Reinserting moves the key to the end, so the first key is the least recently written
            // and is evicted first.
            entries.remove(key)
            entries[key] = Entry(nowMillis, reachable)
            if (entries.size > maxEntries) entries.remove(entries.keys.first())
            true
        }

    @Synchronized
    fun invalidate(): Long {
        entries.clear()
        generation++
        return generation
    }
}
