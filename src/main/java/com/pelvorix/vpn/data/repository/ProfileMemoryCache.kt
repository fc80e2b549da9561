/*
 * In-memory least-recently-used cache bounded by entry count and total weight. getOrCreate returns
 * a cached value or builds and stores one, then evicts the oldest entries until both limits hold.
 * Both methods synchronize on the instance, so the map and the weight total change together.
 */
package com.pelvorix.vpn.data.repository

class ProfileMemoryCache<K, V>(
    private val capacity: Int = 32768,
    private val maximumWeight: Long = 64L * 1024L * 1024L,
    private val weightOf: (K, V) -> Long = { _, _ -> 1L }
) {
    private data class Entry<V>(
        val value: V,
        val weight: Long
    )

    // Access order, so the first key is the least recently used one.
    private val values = LinkedHashMap<K, Entry<V>>(16, 0.75f, true)
    private var weight = 0L

    @Synchronized
    fun clear() {
        values.clear()
        weight = 0L
    }

    @Synchronized
    fun getOrCreate(key: K, create: () -> V): V {
        // Reading an access-ordered map moves the key to the end, marking it most recently used.
        values[key]?.let { return it.value }
        return create().also { value ->
            val valueWeight = weightOf(key, value).coerceAtLeast(1L)
            // A value heavier than the whole budget is returned without being cached.
            if (valueWeight > maximumWeight) return@also
            values[key] = Entry(value, valueWeight)
            weight += valueWeight
            while (values.size > capacity || weight > maximumWeight) {
                val eldest = values.remove(values.keys.first())
                weight -= requireNotNull(eldest).weight
            }
        }
    }
}
