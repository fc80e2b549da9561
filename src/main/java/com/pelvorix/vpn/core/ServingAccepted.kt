package com.pelvorix.vpn.core

import java.net.Socket
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope

/** Serves one accepted client through one localized cleanup boundary. */
private suspend fun <C> CoroutineScope.servingAccepted(
    gateway: ReserveVlessGateway<C>,
    client: Socket,
    cleaned: AtomicBoolean
) {
    // Cancellation is rethrown so the scope still stops; other serve failures are dropped, and
    // cleanup runs either way.
    try { gateway.serve(client) } catch (error: CancellationException) { throw error } catch (ignored: Exception) {}
    finally { Accepting.cleanup(cleaned, gateway, client, this) }
}

/** Releases an accepted client once, as the gateway's accept loop does when its worker ends. */
private object Accepting {
    fun cleanup(cleaned: AtomicBoolean, gateway: ReserveVlessGateway<*>, client: Socket, scope: CoroutineScope) {
        if (!cleaned.compareAndSet(false, true)) return
        gateway.sockets.remove(client)
        runCatching { client.close() }
        gateway.capacity.release()
    }
}
