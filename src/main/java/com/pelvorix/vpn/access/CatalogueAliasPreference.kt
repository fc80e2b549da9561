/*
 * Holds at most eight remembered hosts, keyed by network, trust and alias set. For ten minutes
 * after a success, order moves the remembered host to the front of the alias list. remember writes
 * the entries and order reads them, both synchronized on the instance.
 */
package com.pelvorix.vpn.access

/** Remembers only successful aliases for the same network, trust and alias set. */
internal class CatalogueAliasPreference(
    private val now: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    // The aliases are kept as a set, so the same aliases in another order share one entry.
    private data class Key(
        val network: Long,
        val trust: String,
        val aliases: Set<String>,
    )

    private data class Success(val host: String, val at: Long)

    private val successes = LinkedHashMap<Key, Success>()

    @Synchronized
    fun order(network: Long?, trust: String, aliases: List<String>): List<String> {
        if (network == null) return aliases
        val key = Key(network, trust, aliases.toSet())
        val remembered = successes[key] ?: return aliases
        val current = now()
        /**
         * Valid for ten minutes from the success. A clock reading earlier than the stored time
         * also drops the entry, e.g. at 600000 ms after a success the entry is gone.
         */
        if (current !in remembered.at until remembered.at + 10 * 60 * 1000) {
            successes.remove(key)
            return aliases
        }
        /**
         * For aliases [a, b, c] with b remembered, the result is [b, a, c].
         */
        return listOf(remembered.host) + aliases.filterNot { it == remembered.host }
    }

    @Synchronized
    fun remember(network: Long?, trust: String, aliases: List<String>, host: String) {
        // The host is checked even when no network is known, although nothing is stored then.
        require(host in aliases)
        if (network == null) return
        val key = Key(network, trust, aliases.toSet())
        successes.remove(key)
        // Removing the key first moves a repeated key to the end, so the first key is always the
        // least recently remembered and is the one evicted.
        if (successes.size == 8) successes.remove(successes.keys.first())
        successes[key] = Success(host, now())
    }
}
