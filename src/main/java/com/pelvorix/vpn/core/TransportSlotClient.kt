/*
 * Starts a transport slot service, asks it to start a connection candidate and gets back the local
 * endpoint it reports. start binds first, then sends START with the candidate as JSON through
 * command. Each command gets a sequence id kept in the waiting map, and the main-thread replies
 * handler completes the matching deferred. A disconnect, dead binding or null binding clears
 * pending replies and reports the last endpoint through onLost. stop and release unbind and clear
 * the shared state.
 */
package com.pelvorix.vpn.core

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import com.google.gson.Gson
import com.pelvorix.vpn.connection.ConnectionCandidate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/** Binds one transport slot service and exchanges commands with it over a Messenger. */
class TransportSlotClient(
    private val context: Context,
    private val slot: Int,
    private val serviceOverride: Class<out TransportSlotService>? = null
) {
    private var remote: Messenger? = null
    private var binding: ServiceConnection? = null
    private val sequence = AtomicInteger()
    private val waiting = ConcurrentHashMap<Int, CompletableDeferred<Bundle?>>()
    /**
     * Matches a reply to its request by the id in arg1; arg2 of 1 passes the reply's data, any
     * other value completes with null.
     */
    private val replies = Messenger(Handler(Looper.getMainLooper()) { message ->
        waiting.remove(message.arg1)?.complete(if (message.arg2 == 1) message.data else null); true
    })

    /**
     * Called on disconnect with the endpoint that start last returned, and only if one is still
     * held.
     */
    var onLost: ((ReserveEndpoint) -> Unit)? = null
    private var endpoint: ReserveEndpoint? = null

    internal suspend fun start(candidate: ConnectionCandidate): ReserveEndpoint {
        bind()
        val data = requireNotNull(
            command(
                TransportSlotService.START,
                Gson().toJson(candidate)
            )
        )
        // A port outside 1024..65535 throws, so start fails instead of returning an endpoint.
        val port = data.getInt("port"); require(port in 1024..65535)
        return ReserveEndpoint(port, requireNotNull(data.getString("password")))
            .also { endpoint = it }
    }

    private suspend fun bind() = withContext(Dispatchers.Main.immediate) {
        // An existing Messenger is reused, so repeated start calls bind only once.
        if (remote != null) return@withContext
        val ready = CompletableDeferred<Unit>()
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                // Callbacks from a connection that has since been replaced or dropped are ignored,
                // so they cannot clear newer state.
                if (binding !== this) return
                remote = Messenger(binder); ready.complete(Unit)
            }
            override fun onServiceDisconnected(name: ComponentName) {
                if (binding !== this) return
                remote = null
                // Pending commands resume with null rather than waiting for their timeout.
                waiting.values.forEach { it.complete(null) }; waiting.clear()
                endpoint?.let { onLost?.invoke(it) }; endpoint = null
                ready.completeExceptionally(IllegalStateException("Транспорт остановлен"))
            }
            override fun onBindingDied(name: ComponentName) = onServiceDisconnected(name)
            override fun onNullBinding(name: ComponentName) = onServiceDisconnected(name)
        }
        // Any earlier binding whose service never connected is unbound before the new one takes
        // its place.
        binding?.let { runCatching { context.unbindService(it) } }
        binding = connection
        // Without an override, a slot outside 0..2 throws IndexOutOfBoundsException.
        val target = serviceOverride ?: listOf(
            TransportSlot0Service::class.java,
            TransportSlot1Service::class.java,
            TransportSlot2Service::class.java
        )[slot]
        val bound = context.bindService(
            Intent(context, target).setAction("com.pelvorix.vpn.TRANSPORT_SLOT"),
            connection,
            Context.BIND_AUTO_CREATE
        )
        check(bound)
        withTimeout(5_000) { ready.await() }
    }

    private suspend fun command(action: Int, candidate: String? = null): Bundle? =
        withContext(Dispatchers.Main.immediate) {
            val id = sequence.incrementAndGet()
            // The deferred is registered before the send, so the reply always finds its entry.
            val deferred = CompletableDeferred<Bundle?>(); waiting[id] = deferred
            try {
                // When not bound, the result is null, and the finally block still removes the id.
                val target = remote ?: return@withContext null
                Message.obtain(null, action, id, 0).apply {
                    replyTo = replies
                    data = Bundle().apply { candidate?.let { putString("candidate", it) } }
                    target.send(this)
                }
                // A slow service raises TimeoutCancellationException after 15 seconds.
                withTimeout(15_000) { deferred.await() }
            } finally {
                waiting.remove(id)
            }
        }

    suspend fun stop() {
        try {
            // A STOP that takes longer than 4 seconds is dropped, and cleanup goes ahead anyway.
            if (remote != null) withTimeoutOrNull(4_000) {
                command(TransportSlotService.STOP)
            }
        } finally {
            // NonCancellable lets cleanup finish even when the caller is cancelled.
            withContext(NonCancellable + Dispatchers.Main.immediate) {
                waiting.values.forEach { it.complete(null) }
                waiting.clear()
                binding?.let { runCatching { context.unbindService(it) } }
                binding = null
                remote = null
            }
        }
    }

    /** Drops the endpoint, pending replies and the binding without suspending. */
    fun release() {
        // The endpoint is cleared first, so onLost does not fire for this shutdown.
        endpoint = null
        waiting.values.forEach { it.complete(null) }
        waiting.clear()
        binding?.let { runCatching { context.unbindService(it) } }
        binding = null
        remote = null
    }
}
