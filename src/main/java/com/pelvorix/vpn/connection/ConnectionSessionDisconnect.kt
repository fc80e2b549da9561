/*
 * Forwards to the session's disconnect action with nothing added.
 */
package com.pelvorix.vpn.connection

internal suspend fun ConnectionSession.Actions.disconnectSession() {
    disconnect()
}
