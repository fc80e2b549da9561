package com.pelvorix.vpn.core

import java.net.Socket

/** Forwards client bytes until client EOF, then half-closes the paired upstream TCP stream. */
internal fun uploadToUpstream(client: Socket, upstream: Socket) {
    try {
        client.getInputStream().copyTo(upstream.getOutputStream())
    } finally {
        // Signals EOF upstream while the other direction keeps flowing; shutdown errors never mask
        // a copy failure.
        runCatching { upstream.shutdownOutput() }
    }
}
