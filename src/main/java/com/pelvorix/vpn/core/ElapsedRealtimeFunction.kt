/*
 * Exposes Android's SystemClock.elapsedRealtime, milliseconds since boot including deep sleep, as
 * a function value.
 */
package com.pelvorix.vpn.core

import android.os.SystemClock

internal val elapsedRealtimeFunction: () -> Long = SystemClock::elapsedRealtime
