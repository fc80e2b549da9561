/*
 * Runs a one-shot probe that reaches a fixed HTTPS host over both the physical network and the VPN
 * network, then sends DNS queries to fixed resolvers over the VPN network. Progress is published
 * as an immutable map that callers read through snapshot. start claims the single running slot and
 * captures both networks. It then launches a coroutine that runs the two HTTPS probes in parallel
 * and afterwards the DNS probe, all under one 18-second deadline. Each blocking step goes through
 * io, which closes the open connection or socket on cancellation. Results become network_changed
 * whenever either provider stops returning the network captured at start.
 */
package com.pelvorix.vpn.core

import android.net.Network
import android.os.SystemClock
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Proxy
import java.net.SocketTimeoutException
import java.net.URL
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * ownedVpn and physical are called at start and again at every pinned check, including from IO
 * threads; an exception from either counts as no network or as a change.
 */
class RoutingBypassProbe(
    private val ownedVpn: () -> Network?,
    private val physical: () -> Network?,
    private val scope: CoroutineScope
) {
    /**
     * Allows at most one probe at a time; start sets it, and it is cleared in the job's finally or
     * in the completion handler.
     */
    private val running = AtomicBoolean()
    /**
     * The whole map is replaced on every write, so a snapshot reader never sees a half-updated
     * result.
     */
    private val value: AtomicReference<Map<String, Any?>> =
        AtomicReference(mapOf("state" to "idle", "running" to false))
    /**
     * Used only to draw DNS transaction ids.
     */
    private val random = SecureRandom()

    fun snapshot(): Map<String, Any?> = value.get()

    fun start(): Boolean {
        // compareAndSet lets only one of several concurrent callers win; a losing caller changes
        // nothing.
        if (!scope.isActive || !running.compareAndSet(false, true)) return false
        val vpn = runCatching(ownedVpn).getOrNull()
        val direct = runCatching(physical).getOrNull()
        // Two distinct networks are required; otherwise the slot is released so a later start can
        // try again.
        if (vpn == null || direct == null || vpn == direct) {
            value.set(mapOf("state" to "networks_unavailable", "running" to false))
            running.set(false)
            return false
        }
        val nonce = UUID.randomUUID().toString()
        // This single deadline bounds every later step; elapsedRealtime is monotonic, so
        // wall-clock changes do not move it.
        val deadline = SystemClock.elapsedRealtime() + 18_000
        // True while both networks are still the ones the probe started on.
        fun pinned() = runCatching { ownedVpn() == vpn && physical() == direct }.getOrDefault(false)
        // Replacing the whole map drops every key from a previous run, including any earlier
        // error.
        value.set(
            mapOf(
                "state" to "running",
                "running" to true,
                "nonce" to nonce,
                "vpnNetwork" to vpn.networkHandle,
                "physicalNetwork" to direct.networkHandle,
                "http" to emptyList<Any>(),
                "dns" to emptyList<Any>()
            )
        )
        // Tells the completion handler whether the body started and so will run its own finally.
        val began = AtomicBoolean()
        lateinit var job: Job
        job = scope.launch {
            try {
                began.set(true)
                try {
                    // complete is null when the 18-second timeout fires, false when the networks
                    // changed after HTTPS, and otherwise true only if still pinned and within the
                    // deadline.
                    val complete =
                        withTimeoutOrNull(18_000) {
                            val http =
                                coroutineScope {
                                    // Both probes run concurrently, and awaitAll returns them in
                                    // list order, physical first.
                                    listOf("physical" to direct, "vpn" to vpn).map {
                                        async { https(it.first, it.second, nonce, deadline, ::pinned) }
                                    }.awaitAll()
                                }
                            update("http", http)
                            // DNS is skipped entirely if either network changed during the HTTPS
                            // probes.
                            if (!pinned()) return@withTimeoutOrNull false
                            val dns = dns(vpn, deadline, ::pinned)
                            update("dns", dns)
                            pinned() && SystemClock.elapsedRealtime() <= deadline
                        }
                    // A network change outranks a timeout: if the timeout fired and the VPN also
                    // changed, the state is network_changed.
                    update(
                        "state",
                        when {
                            !pinned() -> "network_changed"
                            complete == null -> "timed_out"
                            complete -> "completed"
                            else -> "failed"
                        }
                    )
                } catch (cancelled: CancellationException) {
                    update("state", "cancelled")
                    throw cancelled
                } catch (e: Exception) {
                    update("state", "failed")
                    update("error", e.javaClass.simpleName)
                }
            } finally {
                // Runs on every exit path that entered the body, so the slot is always released
                // there.
                update("running", false)
                running.set(false)
            }
        }
        // A job cancelled before its body ran never resets the state itself.
        job.invokeOnCompletion {
            // Because running is still true when the body never ran, this handler is what releases
            // the slot; compareAndSet keeps it from acting twice.
            if (!began.get() && running.compareAndSet(true, false)) {
                update("state", "cancelled")
                update("running", false)
            }
        }
        return true
    }

    /**
     * Copies the map with one key replaced; updateAndGet retries on contention, so writes from the
     * job and from the completion handler are not lost.
     */
    private fun update(key: String, content: Any?) {
        value.updateAndGet { it + (key to content) }
    }

    /**
     * Never throws for network failures; returns path, host, a state string and observerPhases,
     * with resolvedAddresses, httpStatus, discardedBytes or error added when reached.
     */
    private suspend fun https(
        path: String,
        network: Network,
        nonce: String,
        deadline: Long,
        pinned: () -> Boolean
    ): Map<String, Any?> {
        // Any path other than physical is recorded under the VPN observer.
        val observer = if (path == "physical") {
            ProbePhaseDiagnostics.Observer.PHYSICAL
        } else {
            ProbePhaseDiagnostics.Observer.VPN
        }
        val diagnostics = ProbePhaseDiagnostics(setOf(observer)) { SystemClock.elapsedRealtime() }
        diagnostics.begin(observer)
        val active = AtomicReference<HttpsURLConnection?>()
        // Each probe gets at most 5 seconds or the time left, whichever is less; with 3,000 ms
        // left the limit is 3,000. On expiry, io's cancel handler marks diagnostics cancelled and
        // disconnects, and the fallback map below is used.
        val outcome = withTimeoutOrNull(minOf(5_000L, remaining(deadline))) {
            io({
                diagnostics.complete(observer, ProbePhaseDiagnostics.Outcome.CANCELLED)
                active.get()?.disconnect()
            }) { alive ->
                val result = linkedMapOf<String, Any?>(
                    "path" to path,
                    "host" to HOST,
                    "state" to "failed"
                )
                try {
                    // check throws IllegalStateException, which the catch below records as failed
                    // or network_changed.
                    check(alive() && pinned() && remaining(deadline) > 0)
                    diagnostics.phase(observer, ProbePhaseDiagnostics.Phase.DNS)
                    // Resolution goes through the given network's own DNS, not the default
                    // network.
                    val addresses = network.getAllByName(HOST).mapNotNull { it.hostAddress }.distinct()
                    check(alive() && pinned() && remaining(deadline) > 0)
                    result["resolvedAddresses"] = addresses
                    // Only the expected server address may be contacted.
                    if (addresses.isEmpty() || addresses.any { it != SERVER_IPV4 }) {
                        result["state"] = "unexpected_target"
                    } else {
                        diagnostics.phase(observer, ProbePhaseDiagnostics.Phase.HTTPS_RESPONSE_HEADERS)
                        // The connection is bound to this network with proxies bypassed, and it is
                        // stored in active so that cancellation can disconnect it mid-request.
                        val connection = (network.openConnection(
                            URL("https://$HOST/?vchs_route_probe=$nonce&path=$path"),
                            Proxy.NO_PROXY
                        ) as HttpsURLConnection).also(active::set)
                        check(alive() && pinned() && remaining(deadline) > 0)
                        connection.instanceFollowRedirects = false
                        connection.useCaches = false
                        // coerceAtLeast(1) matters because a timeout of zero means no timeout for
                        // URLConnection.
                        connection.connectTimeout = minOf(5_000L, remaining(deadline)).toInt().coerceAtLeast(1)
                        connection.readTimeout = connection.connectTimeout
                        connection.setRequestProperty("Cache-Control", "no-store")
                        connection.setRequestProperty("Cookie", "")
                        connection.setRequestProperty("Connection", "close")
                        // Reading responseCode sends the request; since redirects are not
                        // followed, a 3xx response ends as http_error.
                        val code = connection.responseCode
                        result["httpStatus"] = code
                        if (code == 200) {
                            // At most 1,024 bytes are read and thrown away; a 300-byte body gives
                            // discardedBytes 300, and a longer body stops at 1,024.
                            connection.inputStream.use { input ->
                                diagnostics.phase(observer, ProbePhaseDiagnostics.Phase.HTTP_BODY)
                                val buffer = ByteArray(1024)
                                var used = 0
                                while (used < buffer.size) {
                                    val count = input.read(buffer, used, buffer.size - used)
                                    if (count < 0) break
                                    used += count
                                }
                                result["discardedBytes"] = used
                            }
                        }
                        // Each condition is checked again after the body read, so a change during
                        // the read overrides a 200.
                        result["state"] = when {
                            !pinned() -> "network_changed"
                            remaining(deadline) <= 0L -> "timed_out"
                            code == 200 -> "succeeded"
                            else -> "http_error"
                        }
                    }
                } catch (e: Exception) {
                    // An exception caused by a network switch is reported as the switch rather
                    // than as a failure.
                    result["state"] = if (pinned()) "failed" else "network_changed"
                    result["error"] = e.javaClass.simpleName
                } finally {
                    // Clearing active means a later cancellation finds no connection to
                    // disconnect.
                    active.getAndSet(null)?.disconnect()
                }
                // Every state not listed, including failed, maps to FAILED.
                diagnostics.complete(
                    observer,
                    when (result["state"]) {
                        "succeeded" -> ProbePhaseDiagnostics.Outcome.SUCCESS
                        "network_changed" -> ProbePhaseDiagnostics.Outcome.NETWORK_CHANGED
                        "timed_out" -> ProbePhaseDiagnostics.Outcome.TIMEOUT
                        "unexpected_target" -> ProbePhaseDiagnostics.Outcome.UNEXPECTED_TARGET
                        "http_error" -> ProbePhaseDiagnostics.Outcome.HTTP_ERROR
                        else -> ProbePhaseDiagnostics.Outcome.FAILED
                    }
                )
                result.toMap()
            }
        } ?: mapOf("path" to path, "host" to HOST, "state" to "timed_out")
        // The phase record is attached even to the timed-out fallback.
        return outcome + mapOf("observerPhases" to diagnostics.freeze())
    }

    /**
     * Returns one entry per resolver visited, in order; the loop stops early once the deadline
     * passes, a network changes or the call is cancelled.
     */
    private suspend fun dns(
        network: Network,
        deadline: Long,
        pinned: () -> Boolean
    ): List<Map<String, Any?>> {
        val active = AtomicReference<DatagramSocket?>()
        return io({ active.get()?.close() }) { alive ->
            val results = mutableListOf<Map<String, Any?>>()
            // Holds every id sent in this run, across all resolvers, so that no id repeats.
            val ids = linkedSetOf<Int>()
            // The socket is stored in active before binding, so cancellation can close it and
            // unblock receive.
            val socket = DatagramSocket().also(active::set)
            try {
                check(alive() && pinned() && remaining(deadline) > 0L)
                network.bindSocket(socket)
                // Each resolver is listed twice, giving up to four entries in the result.
                for (host in listOf("77.88.8.8", "1.1.1.1", "77.88.8.8", "1.1.1.1")) {
                    if (!alive() || !pinned() || remaining(deadline) <= 0L) break
                    // When the system property is set, its address replaces the one for all four
                    // entries, while target still records the listed host. The dotted text is
                    // split into four bytes.
                    val address = InetAddress.getByAddress((System.getProperty("melissa.probe.resolver") ?: host).split('.').map { it.toInt().toByte() }.toByteArray())
                    // Each resolver gets 3 seconds, capped by the overall deadline.
                    val hostDeadline = minOf(deadline, SystemClock.elapsedRealtime() + 3_000)
                    var attempts = 0
                    var response: Map<String, Any?>? = null
                    // Up to three queries are sent per resolver, each waiting at most 1 second, so
                    // three unanswered queries take about 3 seconds.
                    while (attempts < 3 && alive() && pinned() && remaining(hostDeadline) > 0L && response == null) {
                        // Every query in this run uses a transaction id not used before.
                        val id = generateSequence { random.nextInt(65_536) }
                            .first { ids.add(it) }
                        val query = RoutingBypassDns.query(id)
                        attempts++
                        socket.send(DatagramPacket(query, query.size, address, 53))
                        val attemptDeadline = minOf(hostDeadline, SystemClock.elapsedRealtime() + 1_000)
                        while (alive() && pinned() && remaining(attemptDeadline) > 0L) {
                            // At least 1 ms, since a zero soTimeout would block without limit.
                            socket.soTimeout = minOf(1_000L, remaining(attemptDeadline)).toInt().coerceAtLeast(1)
                            val packet = DatagramPacket(ByteArray(512), 512)
                            try {
                                socket.receive(packet)
                            } catch (_: SocketTimeoutException) {
                                // A timeout ends this wait, and the outer loop sends a fresh query
                                // if attempts remain.
                                break
                            }
                            if (!alive() || !pinned() || remaining(deadline) <= 0L) break
                            // Packets from any other address or port are ignored, and waiting
                            // continues until the attempt deadline.
                            if (
                                packet.address == address &&
                                packet.port == 53
                            ) {
                                // A null result is treated as no reply, and waiting continues.
                                val parsed = RoutingBypassDns.response(query, packet.data, packet.length)
                                if (parsed != null) {
                                    response = mapOf(
                                        "id" to id,
                                        "rcode" to parsed.first,
                                        "answers" to parsed.second
                                    )
                                }
                            }
                            if (response != null) break
                        }
                    }
                    val state = when {
                        !pinned() -> "network_changed"
                        response == null -> "timed_out"
                        // A reply counts as succeeded only with rcode 0 and at least one answer.
                        response["rcode"] == 0 && (response["answers"] as Int) > 0 -> "succeeded"
                        else -> "dns_error"
                    }
                    val result = mapOf(
                        "target" to host,
                        "port" to 53,
                        "attempts" to attempts,
                        "state" to state
                    )
                    // When a reply was accepted, its id, rcode and answers are merged into the
                    // entry.
                    results += result + (response ?: emptyMap())
                }
            } finally {
                active.getAndSet(null)?.close()
            }
            results.toList()
        }
    }

    // Runs blocking work on the IO dispatcher; cancelling the caller closes the resource in use.
    private suspend fun <T> io(
        close: () -> Unit,
        work: (() -> Boolean) -> T
    ): T = suspendCancellableCoroutine { continuation ->
        val job = scope.launch(Dispatchers.IO) {
            // The alive callback becomes false once the caller is cancelled or this job is
            // cancelled, letting work stop between steps.
            try {
                continuation.resume(work { continuation.isActive && isActive })
            } catch (e: Exception) {
                // After cancellation the continuation is already finished, so a late exception is
                // dropped.
                if (continuation.isActive) continuation.resumeWithException(e)
            }
        }
        // Closing the resource unblocks a thread stuck in a read or receive, which cancelling the
        // job alone would not do.
        continuation.invokeOnCancellation {
            close()
            job.cancel()
        }
    }

    /**
     * Clamped at zero, so callers compare with zero rather than handling negatives.
     */
    private fun remaining(deadline: Long) = (deadline - SystemClock.elapsedRealtime()).coerceAtLeast(0)

    /**
     * Every address resolved for HOST must equal SERVER_IPV4 before any HTTPS request is sent.
     */
    private companion object {
        const val HOST = "probe.gateway.example"
        const val SERVER_IPV4 = "203.0.113.10"
    }
}
