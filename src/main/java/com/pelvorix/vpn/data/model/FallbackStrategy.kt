/*
 * Holds a retry count and two switch timeouts, defaulting to 3, 5 and 10.
 */
package com.pelvorix.vpn.data.model

data class FallbackStrategy(
    val retryCount: Int = 3,
    val protocolSwitchTimeoutSec: Int = 5,
    val serverSwitchTimeoutSec: Int = 10
)
