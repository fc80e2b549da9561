package com.pelvorix.vpn.core

/**
 * Time caps for the proxy-service startup path:
 *
 * - **Verify waits** are capped.
 * - A wall-clock **attempt budget** bounds one start attempt.
 * - The **control call** is deadline-bound.
 */
internal object ProxyStartupBudget {

  /** Cap for a verify wait. */
  const val VERIFY_MILLIS: Long = 8_000L

  /** Wall-clock cap for one start attempt. */
  const val ATTEMPT_MILLIS: Long = 50_000L

  /** Deadline for the control call. */
  const val CONTROL_MILLIS: Long = 40_000L
}
