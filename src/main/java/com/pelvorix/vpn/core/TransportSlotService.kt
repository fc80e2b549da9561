/*
 * Runs a bound VPN service that, on START or STOP messages from a Messenger client, brings a local
 * proxy core up or down and replies with the loopback port and password it chose. Each message
 * bumps a generation counter and cancels any pending start, then queues its work on an IO
 * coroutine that runs under a mutex. Work belonging to an older generation stops early. Three
 * protocol types are run through ExtraTransport, and all others run libXray with the output of
 * configuration(). stopCore is the shared cleanup used by every path, including onDestroy.
 */
package com.pelvorix.vpn.core

import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.pelvorix.vpn.connection.ConnectionCandidate
import com.pelvorix.vpn.data.model.ProtocolType
import java.net.InetAddress
import java.net.ServerSocket
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import libXray.DialerController
import libXray.LibXray

/**
 * Open, so a subclass can override configuration().
 */
open class TransportSlotService : VpnService() {

    companion object {
        const val CONTROL = "com.pelvorix.vpn.TRANSPORT_SLOT"
        const val START = 1
        const val STOP = 2
    }

    /**
     * SupervisorJob keeps a failed or cancelled command job from cancelling the scope, so later
     * messages can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serializes start and stop work, so a stopCore never interleaves with a core that is still
     * starting.
     */
    private val mutex = Mutex()
    private val extra = ExtraTransport(this)
    /**
     * Each message takes the next value and later compares it with the current one. Only the
     * newest command goes past a check.
     */
    private val generation = AtomicInteger()
    /**
     * Holds only START jobs, so a new message can cancel a start still in progress.
     */
    private var starting: Job? = null

    // Only descriptors that fit into a non-negative Int can be protected.
    private val controller = DialerController { descriptor ->
        descriptor in 0L until 2147483648L && protect(descriptor.toInt())
    }
    private val messenger = Messenger(
        Handler(Looper.getMainLooper()) { message ->
            if (message.what !in listOf(START, STOP)) return@Handler false
            val command = message.what
            val token = message.arg1
            val reply = message.replyTo
            val candidateJson = message.data.getString("candidate")
            // For example, if START takes generation 1 and a later STOP takes 2, the START job
            // fails its next check and tears down what it began.
            val current = generation.incrementAndGet()
            starting?.cancel()
            val job = scope.launch {
                var endpoint: ReserveEndpoint? = null
                mutex.withLock {
                    try {
                        // Superseded before it got the lock, the job leaves the core alone but
                        // still replies.
                        if (current != generation.get()) return@withLock
                        // Every command stops the running core first, so a START replaces it and a
                        // STOP does nothing more.
                        stopCore()
                        if (command != STOP) {
                            ensureActive()
                            // A failed check throws IllegalStateException, which the Exception
                            // handler below turns into cleanup and a failed reply.
                            check(current == generation.get())
                            val candidate = Gson().fromJson(
                                requireNotNull(candidateJson),
                                ConnectionCandidate::class.java
                            )
                            if (candidate.transport.type in setOf(
                                    ProtocolType.ANYTLS,
                                    ProtocolType.MIERU,
                                    ProtocolType.AMNEZIAWG_3_1
                                )
                            ) {
                                // Its result is not used. Any exception it throws aborts the
                                // start.
                                XrayConfiguration.outbound(candidate)
                                extra.start(candidate)
                                ensureActive()
                                check(current == generation.get())
                                endpoint = ReserveEndpoint(extra.port, extra.password)
                            } else {
                                // Binding port 0 on loopback with backlog 1 lets the system pick a
                                // free port, and the socket is closed at once, so only the number
                                // is kept.
                                val port = ServerSocket(
                                    0,
                                    1,
                                    InetAddress.getByName("127.0.0.1")
                                ).use { it.localPort }
                                val password = ByteArray(24)
                                SecureRandom().nextBytes(password)
                                // 24 random bytes become 48 lowercase hex characters; a byte of -1
                                // formats as "ff".
                                val passwordText = password.joinToString("") { "%02x".format(it) }
                                LibXray.touch()
                                // Set so stopCore is allowed to call into the library.
                                loaded = true
                                LibXray.registerDialerController(controller)
                                ensureActive()
                                check(current == generation.get())
                                // Set before runXray, so if runXray fails the cleanup still calls
                                // stopXray.
                                core = true
                                invoke(
                                    "runXray",
                                    mapOf(
                                        "xrayJson" to configuration(
                                            candidate,
                                            port,
                                            passwordText,
                                            null,
                                            null
                                        )
                                    )
                                )
                                ensureActive()
                                check(current == generation.get())
                                endpoint = ReserveEndpoint(port, passwordText)
                            }
                        }
                    } catch (error: CancellationException) {
                        // Cleanup must finish even though the job is cancelled. Rethrowing ends
                        // the job before any reply is sent.
                        withContext(NonCancellable) {
                            stopCore()
                        }
                        throw error
                    } catch (_: Exception) {
                        runCatching {
                            stopCore()
                        }
                        endpoint = null
                    } catch (_: LinkageError) {
                        runCatching {
                            stopCore()
                        }
                        endpoint = null
                    }
                }
                // A dead or failing client cannot crash the job, and without a replyTo no reply is
                // sent.
                runCatching {
                    val target = reply ?: return@launch
                    val response = Message.obtain(
                        null,
                        command,
                        token,
                        if (command == STOP || endpoint != null) 1 else 0
                    )
                    endpoint?.let { endpoint ->
                        response.data = Bundle().apply {
                            putInt("port", endpoint.port)
                            putString("password", endpoint.password)
                        }
                    }
                    target.send(response)
                }
            }
            if (command == START) starting = job
            true
        }
    )

    override fun onBind(intent: Intent): IBinder? {
        // Only the CONTROL action gets the messenger; other binds get the VpnService default.
        return if (intent.action == CONTROL) messenger.binder else super.onBind(intent)
    }

    /**
     * Overridable source of the Xray JSON. The START path passes null for both extra values.
     */
    internal open fun configuration(
        candidate: ConnectionCandidate,
        port: Int,
        password: String,
        extraPort: Int?,
        extraPassword: String?
    ) = XrayConfiguration.forSocks(candidate, port, password, extraPort, extraPassword)

    private fun invoke(
        method: String,
        payload: Map<String, String> = emptyMap()
    ) {
        // Wraps the call in an envelope with apiVersion 3. The check throws when the reply's
        // success field is false.
        val response = LibXray.invoke(
            Gson().toJson(
                mapOf(
                    "apiVersion" to 3,
                    "method" to method,
                    "payload" to payload
                )
            )
        )
        check(JsonParser.parseString(response).asJsonObject["success"].asBoolean)
    }

    private var core = false
    private var loaded = false

    /**
     * stopXray runs only once the library is loaded and a core is marked running. The finally
     * block clears the flag and stops the extra transport even if stopXray throws.
     */
    private fun stopCore() {
        try {
            if (loaded && core) {
                invoke("stopXray")
            }
        } finally {
            core = false
            extra.stop()
        }
    }

    override fun onDestroy() {
        // The bump makes any running job fail its next generation check before the scope is
        // cancelled and the core stopped.
        generation.incrementAndGet()
        scope.cancel()
        runCatching {
            stopCore()
        }
        super.onDestroy()
    }
}
