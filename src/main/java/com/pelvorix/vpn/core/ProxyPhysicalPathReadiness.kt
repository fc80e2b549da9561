package com.pelvorix.vpn.core

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Polls [available] every [pollMillis] until it reports a path name or [budgetMillis] elapses.
 * Returns null on timeout, as soon as [current] turns false, or when [current] no longer holds
 * once a name has been found.
 *
 * Both [budgetMillis] and [pollMillis] must be positive.
 */
internal suspend fun awaitProxyPhysicalPath(
  available: () -> String?,
  current: () -> Boolean,
  budgetMillis: Long = 3_000,
  pollMillis: Long = 100,
): String? {
  require(budgetMillis > 0 && pollMillis > 0)
  return withTimeoutOrNull(budgetMillis) {
    while (true) {
      // Stops on cancellation before polling, not only at the next delay.
      currentCoroutineContext().ensureActive()
      if (!current()) {
        return@withTimeoutOrNull null
      }
      // Re-checks current() after a name is found, so a name is returned only while current()
      // still holds.
      available()?.let { name ->
        return@withTimeoutOrNull name.takeIf { current() }
      }
      delay(pollMillis)
    }
    @Suppress("UNREACHABLE_CODE")
    null
  }
}
