package com.pelvorix.vpn.core

import java.net.Socket

/** Copies upstream bytes to the client and returns the number copied. */
internal fun copyUpstreamToClient(upstream: Socket, client: Socket): Long =
    upstream.getInputStream().copyTo(client.getOutputStream())
