/*
 * Checks whether a reserve endpoint sends traffic out through an expected exit address. It tunnels
 * through the endpoint with SOCKS to a public IP-echo host on port 443, runs a TLS handshake with
 * hostname checking, sends a GET request and compares the address read from the reply with the
 * expected set. The check functions race two echo hosts through hedgedReserveProbe, and
 * confirmDetailed asks only the independent host. Each call has an overall time budget, and
 * running out of it gives TIMEOUT. Each attempt runs blocking I/O in a Dispatchers.IO job bridged
 * into a cancellable continuation, and a shared socket reference lets cancellation close the
 * socket to unblock that I/O.
 */
package com.pelvorix.vpn.core

import java.io.IOException
import java.io.InterruptedIOException
import java.net.Socket
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

internal object ReserveHttpsProbe {
    /**
     * Serves both as the overall budget and as the per-socket connect and read timeout, so one
     * stalled read can use up the whole window.
     */
    const val TIMEOUT_MILLIS = 8_000L

    /**
     * Only SUCCESS gives true; TIMEOUT, a mismatch and every failure outcome all give false.
     */
    suspend fun check(endpoint: ReserveEndpoint, expectedExits: Set<String>): Boolean =
        checkDetailed(endpoint, expectedExits) == ReserveProbeOutcome.SUCCESS

    suspend fun checkDetailed(
        endpoint: ReserveEndpoint,
        expectedExits: Set<String>
    ): ReserveProbeOutcome = checkDetailed(endpoint, expectedExits, null)

    /**
     * When the budget runs out, withTimeoutOrNull cancels the race and returns null, which becomes
     * TIMEOUT; the cancellation reaches each observer's invokeOnCancellation handler.
     */
    internal suspend fun checkDetailed(
        endpoint: ReserveEndpoint,
        expectedExits: Set<String>,
        diagnostics: ProbePhaseDiagnostics?
    ): ReserveProbeOutcome = withTimeoutOrNull(TIMEOUT_MILLIS) {
        // Races both observers; the hedged probe picks the outcome.
        hedgedReserveProbe(
            { checkObserver(endpoint, expectedExits, Observer.PRIMARY, diagnostics) },
            { checkObserver(endpoint, expectedExits, Observer.INDEPENDENT, diagnostics) }
        )
    } ?: ReserveProbeOutcome.TIMEOUT

    suspend fun confirmDetailed(
        endpoint: ReserveEndpoint,
        expectedExits: Set<String>
    ): ReserveProbeOutcome = confirmDetailed(endpoint, expectedExits, null)

    internal suspend fun confirmDetailed(
        endpoint: ReserveEndpoint,
        expectedExits: Set<String>,
        diagnostics: ProbePhaseDiagnostics?
    ): ReserveProbeOutcome = withTimeoutOrNull(TIMEOUT_MILLIS) {
        // Uses one observer with no race, so the result never depends on the primary echo host.
        checkObserver(endpoint, expectedExits, Observer.INDEPENDENT, diagnostics)
    } ?: ReserveProbeOutcome.TIMEOUT

    private suspend fun checkObserver(
        endpoint: ReserveEndpoint,
        expectedExits: Set<String>,
        observer: Observer,
        diagnostics: ProbePhaseDiagnostics?
    ): ReserveProbeOutcome = suspendCancellableCoroutine { continuation ->
        val observerId = if (observer == Observer.PRIMARY) {
            ProbePhaseDiagnostics.Observer.PRIMARY
        } else {
            ProbePhaseDiagnostics.Observer.INDEPENDENT
        }
        diagnostics?.begin(observerId)
        val socketRef = AtomicReference<Socket?>()
        // This scope is not tied to the caller, so the job stops only through job.cancel in the
        // cancellation handler, and blocking reads notice that only once the socket is closed.
        val job = CoroutineScope(Dispatchers.IO).launch {
            var completed: ReserveProbeOutcome
            // Records how far the attempt got so failureOutcome can tell a SOCKS error from a TLS
            // one.
            var phase = Phase.SOCKS
            diagnostics?.phase(observerId, ProbePhaseDiagnostics.Phase.SOCKS)
            try {
                SocksWire.connect(endpoint, observer.host, 443, TIMEOUT_MILLIS.toInt()) { socket ->
                    // Keep the socket so cancellation can close it; close it now if already cancelled.
                    socketRef.set(socket)
                    if (!continuation.isActive) socket.close()
                }.use { socket ->
                    phase = Phase.TLS
                    diagnostics?.phase(observerId, ProbePhaseDiagnostics.Phase.TLS)
                    val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
                    (factory.createSocket(socket, observer.host, 443, true) as SSLSocket).use { tls ->
                        tls.soTimeout = TIMEOUT_MILLIS.toInt()
                        // sslParameters returns a copy, so the change only takes effect once it is
                        // assigned back; the HTTPS algorithm makes the handshake check the
                        // certificate against observer.host.
                        val parameters = tls.sslParameters
                        parameters.endpointIdentificationAlgorithm = "HTTPS"
                        tls.sslParameters = parameters
                        // The explicit handshake makes TLS errors surface while phase is still
                        // TLS.
                        tls.startHandshake()
                        phase = Phase.HTTP
                        diagnostics?.phase(observerId, ProbePhaseDiagnostics.Phase.HTTP_RESPONSE)
                        tls.outputStream.write(
                            (
                                "GET / HTTP/1.1\r\n" +
                                    "Host: ${observer.host}\r\n" +
                                    "Connection: close\r\n" +
                                    "Cache-Control: no-cache\r\n\r\n"
                                ).toByteArray(Charsets.UTF_8)
                        )
                        val exit = ReserveHttpResponse.ipv4(tls.inputStream)
                        // An empty expectedExits always gives EXIT_MISMATCH, whatever address
                        // comes back.
                        completed = if (expectedExits.isNotEmpty() && exit in expectedExits) {
                            ReserveProbeOutcome.SUCCESS
                        } else {
                            ReserveProbeOutcome.EXIT_MISMATCH
                        }
                    }
                }
            } catch (error: Exception) {
                completed = failureOutcome(error, phase)
            }
            diagnostics?.complete(observerId, completed)
            // After cancellation the continuation is no longer active, so a late result is
            // dropped.
            if (continuation.isActive) continuation.resume(completed)
        }
        continuation.invokeOnCancellation {
            diagnostics?.complete(observerId, ProbePhaseDiagnostics.Outcome.CANCELLED)
            runCatching { socketRef.getAndSet(null)?.close() }
            job.cancel()
        }
    }

    /**
     * The order of checks matters: a read timeout during TLS is an InterruptedIOException and
     * gives TIMEOUT, not TLS_FAILURE. A plain IOException gives SOCKS_FAILURE in the SOCKS phase
     * and HTTP_FAILURE in the HTTP phase, while a non-IO exception in the HTTP phase gives
     * UNEXPECTED.
     */
    internal fun failureOutcome(error: Exception, phase: Phase): ReserveProbeOutcome = when {
        error is InterruptedIOException -> ReserveProbeOutcome.TIMEOUT
        error is SSLException -> ReserveProbeOutcome.TLS_FAILURE
        error is ReserveHttpResponseException -> ReserveProbeOutcome.HTTP_FAILURE
        phase == Phase.SOCKS -> ReserveProbeOutcome.SOCKS_FAILURE
        phase == Phase.TLS -> ReserveProbeOutcome.TLS_FAILURE
        error is IOException -> ReserveProbeOutcome.HTTP_FAILURE
        else -> ReserveProbeOutcome.UNEXPECTED
    }

    enum class Phase { SOCKS, TLS, HTTP }

    enum class Observer(val host: String) {
        PRIMARY("api.ipify.org"),
        INDEPENDENT("checkip.amazonaws.com")
    }
}
