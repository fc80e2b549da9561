package com.pelvorix.vpn.core

/** Reference to the check that the connection has been verified. */
private fun connectedVerifiedCheck(service: MelissaVpnService): () -> Boolean = {
    isInternetVerified(service)
}
