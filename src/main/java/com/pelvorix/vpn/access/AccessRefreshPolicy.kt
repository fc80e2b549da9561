/*
 * Decides whether an access refresh runs now, in the background, or not at all. The last attempt
 * time is read and saved through injected callbacks, and the clock can be replaced. @Synchronized
 * keeps each read, decide and save sequence from interleaving on one instance.
 */
package com.pelvorix.vpn.access

class AccessRefreshPolicy(
    private val readLastAttempt: () -> Long?,
    private val saveLastAttempt: (Long) -> Unit,
    private val currentTimeMillis: () -> Long = System::currentTimeMillis
) {
    companion object {
        /**
         * One week, 604,800,000 ms.
         */
        const val INTERVAL_MILLIS = 7L * 24L * 60L * 60L * 1000L
    }

    @Synchronized
    fun automatic(hasUsableProfiles: Boolean): Decision {
        val now = currentTimeMillis().coerceAtLeast(0L)
        val last = readLastAttempt()
        return when {
            // With no usable profiles the refresh always blocks and restarts the interval.
            !hasUsableProfiles -> {
                saveLastAttempt(now)
                Decision.BLOCKING
            }
            // Missing or inconsistent timestamp: restart the interval from now.
            last == null || last < 0L || last > now -> {
                saveLastAttempt(now)
                Decision.SKIP
            }
            // Example: last = 1,000 and now = 604,800,999 gives 604,799,999, so SKIP. One
            // millisecond later the result is BACKGROUND.
            now - last < INTERVAL_MILLIS -> Decision.SKIP
            else -> {
                saveLastAttempt(now)
                Decision.BACKGROUND
            }
        }
    }

    @Synchronized
    fun manual(): Decision {
        // A manual refresh always blocks and also restarts the automatic interval.
        saveLastAttempt(currentTimeMillis().coerceAtLeast(0L))
        return Decision.BLOCKING
    }

    enum class Decision {
        SKIP,
        BLOCKING,
        BACKGROUND
    }
}
