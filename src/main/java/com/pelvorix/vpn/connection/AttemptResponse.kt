/*
 * Poll result for one attempt: awaitResponse keeps polling on WAITING and succeeds only on
 * CONFIRMED.
 */
package com.pelvorix.vpn.connection

internal enum class AttemptResponse {
    WAITING,
    CONFIRMED,
    FAILED,
}
