/*
 * Lists the four outcomes a warm recovery attempt can report.
 */
package com.pelvorix.vpn.connection

enum class WarmRecoveryResult {
    RECOVERED,
    EXHAUSTED,
    NOT_AVAILABLE,
    OWNER_CHANGED
}
