/*
 * Sends a DISCONNECT intent to the service's own onStartCommand, unless the service is already
 * stopping.
 */
package com.pelvorix.vpn.core

import android.content.Intent
import kotlinx.coroutines.yield

suspend fun MelissaVpnService.revokeCallback() {
    // Lets other coroutines run before stopping is read.
    yield()
    if (!stopping) {
        onStartCommand(
            Intent(this, MelissaVpnService::class.java).setAction("com.pelvorix.vpn.DISCONNECT"),
            0,
            0
        )
    }
}
