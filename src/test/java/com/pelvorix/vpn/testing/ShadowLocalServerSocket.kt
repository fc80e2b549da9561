package com.pelvorix.vpn.testing

import android.net.LocalServerSocket
import android.net.LocalSocket
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * A local (Unix) server socket, which Robolectric cannot create: it takes its name and is never
 * connected to (the stand-in transports need no sockets protected), so accept() waits until the
 * socket is closed and then fails, as a closed socket's accept does. Registered in
 * robolectric.properties.
 */
@Implements(LocalServerSocket::class)
class ShadowLocalServerSocket {
    private val closed = CountDownLatch(1)

    @Implementation
    fun __constructor__(name: String) {
        open.incrementAndGet()
    }

    @Implementation
    fun accept(): LocalSocket {
        closed.await()
        throw IOException("Socket closed")
    }

    @Implementation
    fun close() {
        if (closed.count > 0) open.decrementAndGet()
        closed.countDown()
    }

    companion object {
        /** The sockets made and not yet closed. */
        val open = AtomicInteger()
    }
}
