/*
 * Streams client bytes to upstream until end of stream, then half-closes the upstream output even
 * if the copy fails.
 */
package com.pelvorix.vpn.core

import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlin.io.copyTo

suspend fun CoroutineScope.copyClientToUpstream(client: Socket, upstream: Socket) {
  try {
    client.getInputStream().copyTo(upstream.getOutputStream())
  } finally {
    runCatching { upstream.shutdownOutput() }
  }
}
