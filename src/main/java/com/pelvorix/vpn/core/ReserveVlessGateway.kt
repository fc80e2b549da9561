/*
 * Accepts VLESS-style requests on an ephemeral listener, authenticated by a random UUID, and
 * forwards each TCP connect or UDP flow either directly through the DirectBypass policy or through
 * the SOCKS5 endpoint returned by the selection callback. The accept loop admits at most 128
 * clients and serves each one on the worker dispatcher; serve parses the header and hands off to
 * tcp, udp or mux. Flows relayed through SOCKS stay tied to the endpoint they started on, and
 * routeChanged tears down those whose endpoint differs. routeGate guards the closed flag, the flow
 * association fields and admission into the tracking sets, so that close, which runs entirely
 * under it, cannot miss a socket being registered.
 */
package com.pelvorix.vpn.core

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * selection returns a key with its endpoint, or null when no endpoint is available; rejected is
 * called with that pair when opening a SOCKS connection through it fails for a reason other than a
 * timeout.
 */
internal class ReserveVlessGateway<C>(
    private val scope: CoroutineScope,
    private val selection: () -> Pair<C, ReserveEndpoint>?,
    private val rejected: (C, ReserveEndpoint) -> Unit,
    private val workerDispatcher: CoroutineDispatcher,
    private val acceptDispatcher: CoroutineDispatcher = workerDispatcher,
    private val direct: DirectBypass? = null,
) : AutoCloseable {
    /**
     * One SOCKS5 UDP ASSOCIATE binding: control is the TCP connection that keeps the association
     * open, and udp is a local datagram socket connected to the relay. close shuts both and
     * ignores failures on either.
     */
    internal class Association(
        val endpoint: ReserveEndpoint,
        val control: Socket,
        val udp: DatagramSocket,
    ) {
        fun close() {
            runCatching { udp.close() }
            runCatching { control.close() }
        }
    }

    /**
     * targets maps each direct destination to the System.nanoTime of its last send; it is only
     * touched under routeGate, and its insertion order decides which entry is evicted first.
     */
    internal class DirectAssociation(val udp: DatagramSocket) {
        val targets = LinkedHashMap<InetSocketAddress, Long>()
    }

    private data class TcpFlow(
        val endpoint: ReserveEndpoint,
        val client: Socket,
        val upstream: Socket,
    )

    /**
     * outputGate serializes writes to the client between the SOCKS and direct receive loops. A
     * non-null sessionId selects mux framing, where replies carry an address prefix and payloads
     * are capped at 8,192 bytes. closed makes closeFlow act only once.
     */
    internal class UdpFlow(
        val client: Socket,
        val destination: ByteArray,
        val outputGate: Any = Any(),
        val sessionId: Int? = null,
    ) {
        var association: Association? = null
        var directAssociation: DirectAssociation? = null
        val closed = AtomicBoolean()
    }

    /**
     * Builds a gateway without direct bypass by delegating with a null DirectBypass.
     */
    constructor(
        scope: CoroutineScope,
        selection: () -> Pair<C, ReserveEndpoint>?,
        rejected: (C, ReserveEndpoint) -> Unit,
    ) : this(scope, selection, null, rejected)

    /**
     * Uses one Dispatchers.IO view, limited to 640 threads, for both the accept loop and the
     * workers.
     */
    constructor(
        scope: CoroutineScope,
        selection: () -> Pair<C, ReserveEndpoint>?,
        direct: DirectBypass?,
        rejected: (C, ReserveEndpoint) -> Unit,
    ) : this(scope, selection, rejected, Dispatchers.IO.limitedParallelism(640), direct = direct)

    companion object {
        // Replies from a direct target are accepted only within 60 seconds of the last datagram
        // sent to it.
        private const val DIRECT_REPLY_TTL_NANOS = 60_000_000_000L
        // Per-flow cap on remembered direct destinations; the oldest entry is evicted when a new
        // one would exceed it.
        private const val MAX_DIRECT_TARGETS = 64
    }

    @Volatile internal var closed = false
        private set
    // An empty host name resolves to the loopback address.
    private val listener = ServerSocket(0, 32, InetAddress.getByName(""))
    val port = listener.localPort
    val uuid = UUID.randomUUID().toString()
    // The 16 raw bytes of the UUID that clients must present in the VLESS header.
    private val token = UUID.fromString(uuid).let { value ->
        ByteBuffer.allocate(16).putLong(value.mostSignificantBits).putLong(value.leastSignificantBits).array()
    }
    /**
     * capacity bounds concurrent client connections; flowCapacity bounds active flows and is
     * released by tcp, tcpDirect and closeFlow.
     */
    internal val capacity = Semaphore(128)
    internal val flowCapacity = Semaphore(128)
    internal val routeGate = Any()
    /**
     * Every client, upstream, control and direct TCP socket that close must shut down.
     */
    internal val sockets = ConcurrentHashMap.newKeySet<Socket>()
    private val tcpFlows = ConcurrentHashMap.newKeySet<TcpFlow>()
    internal val udpFlows = ConcurrentHashMap.newKeySet<UdpFlow>()
    /**
     * Sockets used for direct UDP, tracked so close can unblock their receive loops.
     */
    private val directDatagrams = ConcurrentHashMap.newKeySet<DatagramSocket>()
    /**
     * Local UDP sockets that exist while a SOCKS association is still being negotiated, so close
     * can reach them before they belong to an Association.
     */
    private val pendingDatagrams = ConcurrentHashMap.newKeySet<DatagramSocket>()
    private val directTcpOpened = AtomicLong()
    private val directTcpFailed = AtomicLong()
    private val directUdpSent = AtomicLong()
    private val directUdpReceived = AtomicLong()
    private val directUdpFailed = AtomicLong()
    private val foreignUdpSent = AtomicLong()
    /**
     * Closing the listener makes accept throw, which ends the loop. Admission runs under routeGate
     * so a client is either registered before close runs or rejected once closed is set.
     */
    private val accepting = scope.launch(acceptDispatcher) {
        while (isActive && !closed) {
            val accepted = try { listener.accept() } catch (_: Exception) { break }
            val client = synchronized(routeGate) {
                if (closed || !capacity.tryAcquire()) null else {
                    sockets += accepted
                    accepted
                }
            }
            if (client == null) {
                accepted.close()
                continue
            }
            // Ensures socket cleanup and the capacity release happen once per client.
            val finished = AtomicBoolean()
            val worker = launch(workerDispatcher) {
                try {
                    serve(client)
                } catch (_: Exception) {
                }
            }
            // The completion handler runs on normal end, failure and cancellation alike, so the
            // capacity permit is returned even when the worker is cancelled.
            worker.invokeOnCompletion {
                if (finished.compareAndSet(false, true)) {
                    sockets.remove(client)
                    runCatching { client.close() }
                    capacity.release()
                }
            }
        }
    }

    /**
     * Each counter is read on its own, so the map is not one atomic snapshot.
     */
    fun directState(): Map<String, Long> = mapOf(
        "tcpOpened" to directTcpOpened.get(),
        "tcpFailed" to directTcpFailed.get(),
        "udpSent" to directUdpSent.get(),
        "udpReceived" to directUdpReceived.get(),
        "udpFailed" to directUdpFailed.get(),
        "foreignUdpSent" to foreignUdpSent.get(),
    )

    /**
     * A null endpoint differs from every flow's endpoint, so it closes every SOCKS TCP flow and
     * drops every UDP association. UDP flows themselves stay open; their next send builds a new
     * association. Direct flows are untouched.
     */
    fun routeChanged(endpoint: ReserveEndpoint?) {
        synchronized(routeGate) {
            tcpFlows.filter { it.endpoint != endpoint }.forEach { flow ->
                runCatching { flow.client.close() }
                runCatching { flow.upstream.close() }
            }
            udpFlows.forEach { flow ->
                val current = flow.association ?: return@forEach
                if (current.endpoint != endpoint) {
                    flow.association = null
                    current.close()
                }
            }
        }
    }

    /**
     * The header is a zero version byte, the 16-byte token, a zero addon length and a command: 1
     * for TCP, 2 for UDP, 3 for mux. Any mismatch throws, which the accept worker swallows before
     * closing the client. The 5-second timeout covers only the handshake; relaying code resets it.
     */
    internal suspend fun serve(client: Socket) {
        client.soTimeout = 5_000
        val input = client.getInputStream()
        require(read(input, 1)[0].toInt() == 0)
        require(MessageDigest.isEqual(read(input, 16), token))
        require(read(input, 1)[0].toInt() == 0)
        val command = read(input, 1)[0].toInt()
        require(command in 1..3)
        if (command == 3) {
            mux(client)
            return
        }
        // Converted into a SOCKS-style address and port, the form the upstream requests use.
        val destination = destination(input)
        if (command == 1) tcp(client, destination) else udp(client, destination)
    }

    /**
     * The callback registers the socket as soon as SocksWire creates it, so close can interrupt a
     * handshake in progress; a socket created after close is closed at once. On failure the socket
     * is dropped from tracking before the exception is rethrown.
     */
    private fun trackedOpen(endpoint: ReserveEndpoint, request: ByteArray): Socket {
        var opened: Socket? = null
        try {
            return SocksWire.open(endpoint, request) { candidate ->
                opened = candidate
                synchronized(routeGate) {
                    if (closed) candidate.close() else sockets.add(candidate)
                }
            }
        } catch (e: Exception) {
            opened?.let { sockets.remove(it) }
            throw e
        }
    }

    /**
     * Direct targets bypass SOCKS. Otherwise up to three attempts are made: a null selection or a
     * rejected open moves on to the next attempt, a timeout ends the request, and a SOCKS reply
     * code other than zero ends it too. With no selection at all, three iterations pass and the
     * client gets no reply.
     */
    private suspend fun tcp(client: Socket, destination: ByteArray) {
        directTarget(destination)?.let { target ->
            tcpDirect(client, target)
            return
        }
        repeat(3) {
            val selected = selection() ?: return@repeat
            val upstream = try {
                // SOCKS5 CONNECT request
                trackedOpen(selected.second, byteArrayOf(5, 1, 0) + destination)
            } catch (_: SocketTimeoutException) {
                return
            } catch (_: Exception) {
                rejected(selected.first, selected.second)
                return@repeat
            }
            var started = false
            try {
                val reply = upstream.getInputStream()
                val header = read(reply, 3)
                val bound = header + SocksWire.readAddress(reply)
                // The reply must have version 5 and a zero reserved byte; an unexpected form
                // throws.
                require(bound[0].toInt() == 5 && bound[2].toInt() == 0)
                if (bound[1].toInt() != 0) return
                val flow = TcpFlow(selected.second, client, upstream)
                synchronized(routeGate) {
                    // Rechecking the selection under routeGate means an endpoint change after the
                    // open is caught either here or by routeChanged, which only sees flows already
                    // in tcpFlows.
                    val current = !closed && selection()?.second == selected.second && flowCapacity.tryAcquire()
                    if (current) { tcpFlows += flow; started = true }
                }
                if (!started) return@repeat
                // Two zero bytes are the VLESS response header, a version and an empty addon
                // length, sent only after the flow is registered.
                client.getOutputStream().write(byteArrayOf(0, 0))
                client.getOutputStream().flush()
                // Relaying has no read timeout; the flow ends on EOF, an error or a socket being
                // closed.
                client.soTimeout = 0
                upstream.soTimeout = 0
                try {
                    pipe(client, upstream)
                } finally {
                    tcpFlows -= flow
                    flowCapacity.release()
                }
            } finally {
                upstream.close()
                sockets.remove(upstream)
            }
            return
        }
    }

    /**
     * Download runs in this coroutine and upload in a child. When the download side ends, both
     * sockets are closed, which unblocks the upload side before it is cancelled and joined. The
     * result is the value copyUpstreamToClient returns.
     */
    private suspend fun pipe(client: Socket, upstream: Socket): Long = coroutineScope {
        val uploadJob = launch(workerDispatcher) { uploadToUpstream(client, upstream) }
        try {
            withContext(workerDispatcher) { copyUpstreamToClient(upstream, client) }
        } finally {
            client.close()
            upstream.close()
            uploadJob.cancelAndJoin()
        }
    }

    /**
     * The flowCapacity permit is taken first and released in the outer finally on every path,
     * including the early return when the gateway has closed.
     */
    private suspend fun tcpDirect(client: Socket, target: InetSocketAddress) {
        val policy = requireNotNull(direct)
        val entered = synchronized(routeGate) { !closed && flowCapacity.tryAcquire() }
        if (!entered) return
        val remote = Socket()
        try {
            synchronized(routeGate) { if (closed) return; sockets += remote }
            try {
                // The socket is bound before protectTcp so the policy acts on a bound socket, and
                // connect gets its own 5-second timeout.
                remote.bind(InetSocketAddress(InetAddress.getByAddress(ByteArray(4)), 0))
                if (!policy.protectTcp(remote) || remote.isClosed) {
                    directTcpFailed.incrementAndGet()
                    return
                }
                remote.connect(target, 5_000)
            } catch (_: Exception) {
                // Failures caused by close are not counted.
                if (!closed) directTcpFailed.incrementAndGet()
                return
            }
            try {
                directTcpOpened.incrementAndGet()
                if (closed || client.isClosed || remote.isClosed) return
                client.getOutputStream().write(byteArrayOf(0, 0))
                client.getOutputStream().flush()
                client.soTimeout = 0
                remote.soTimeout = 0
                pipe(client, remote)
            } catch (_: Exception) {
            }
        } finally {
            runCatching { remote.close() }
            sockets.remove(remote)
            flowCapacity.release()
        }
    }

    /**
     * coroutineScope keeps udp from returning until every coroutine relayUdp launches in it has
     * finished.
     */
    private suspend fun udp(client: Socket, destination: ByteArray) = coroutineScope {
        relayUdp(client, destination, this@ReserveVlessGateway)
    }

    /**
     * Same as udp: the mux session's child coroutines are joined before returning.
     */
    private suspend fun mux(client: Socket) = coroutineScope {
        muxSession(client, this@ReserveVlessGateway)
    }

    /**
     * May run from close while routeGate is already held; the lock is reentrant. The compareAndSet
     * makes the flowCapacity release happen once per flow.
     */
    internal fun closeFlow(flow: UdpFlow) {
        if (!flow.closed.compareAndSet(false, true)) return
        udpFlows -= flow
        synchronized(routeGate) {
            flow.association?.close()
            flow.association = null
            flow.directAssociation?.let { retireDirect(flow, it) }
        }
        flowCapacity.release()
    }

    internal fun send(
        flow: UdpFlow,
        destination: ByteArray,
        payload: ByteArray,
        workers: CoroutineScope,
    ) {
        // 65,507 bytes is the largest IPv4 UDP payload, and the SOCKS datagram adds three header
        // bytes plus the address. For example, with a seven-byte IPv4 destination the payload may
        // be at most 65,497 bytes.
        require(payload.size + 3 + destination.size <= 65_507)
        directTarget(destination)?.let { target ->
            sendDirect(flow, target, payload, workers)
            return
        }
        val current = association(flow, workers) ?: return
        try {
            // SOCKS5 UDP header: reserved bytes and fragment number
            val request = byteArrayOf(0, 0, 0) + destination + payload
            synchronized(routeGate) {
                // The datagram is dropped if the association was replaced, the route moved or the
                // gateway closed after association returned.
                if (flow.association !== current || selection()?.second != current.endpoint || closed) return
                current.udp.send(DatagramPacket(request, request.size))
                foreignUdpSent.incrementAndGet()
            }
        } catch (_: Exception) {
            // A failed send retires the association; the next send builds a new one.
            retire(flow, current)
        }
    }

    /**
     * Only IPv4 destinations in SOCKS form qualify: type 1, four address bytes and a two-byte
     * port, seven bytes in all. Domains, IPv6 and addresses the policy refuses go through SOCKS. A
     * zero port throws.
     */
    private fun directTarget(destination: ByteArray): InetSocketAddress? {
        val policy = direct ?: return null
        if (destination.size != 7 || destination[0].toInt() != 1) return null
        val address = InetAddress.getByAddress(destination.copyOfRange(1, 5)) as Inet4Address
        if (!policy.allows(address)) return null
        // The port is big-endian; bytes 0x01 and 0xBB give 443.
        val port = ((destination[5].toInt() and 0xff) shl 8) or (destination[6].toInt() and 0xff)
        require(port in 1..65535)
        return InetSocketAddress(address, port)
    }

    private fun sendDirect(flow: UdpFlow, target: InetSocketAddress, payload: ByteArray, workers: CoroutineScope) {
        val current = directAssociation(flow, workers) ?: return
        val admitted = synchronized(routeGate) {
            if (closed || flow.closed.get() || flow.directAssociation !== current) return@synchronized false
            val now = System.nanoTime()
            // Stale targets are pruned on every send. With 64 live targets, a new target evicts
            // the first key in order; removing and reinserting a known target moves it to the end,
            // so eviction falls on the target least recently sent to.
            current.targets.entries.removeAll { now - it.value > DIRECT_REPLY_TTL_NANOS }
            if (!current.targets.containsKey(target) && current.targets.size >= MAX_DIRECT_TARGETS) {
                current.targets.remove(current.targets.keys.first())
            }
            current.targets.remove(target)
            current.targets[target] = now
            true
        }
        if (!admitted) return
        try {
            current.udp.send(DatagramPacket(payload, payload.size, target))
            directUdpSent.incrementAndGet()
        } catch (_: Exception) {
            if (!closed && !flow.closed.get()) directUdpFailed.incrementAndGet()
            retireDirect(flow, current)
        }
    }

    /**
     * Returns the flow's existing association when present. Otherwise it creates one, registered
     * in directDatagrams before protectUdp runs so close can shut it. If another thread installs
     * an association first, this socket is discarded and theirs is returned.
     */
    private fun directAssociation(flow: UdpFlow, workers: CoroutineScope): DirectAssociation? {
        val policy = direct ?: return null
        synchronized(routeGate) { flow.directAssociation }?.let { return it }
        val udp = DatagramSocket(null)
        val tracked = synchronized(routeGate) {
            if (closed || flow.closed.get()) false else { directDatagrams += udp; true }
        }
        if (!tracked) {
            udp.close()
            return null
        }
        try {
            if (!policy.protectUdp(udp) || udp.isClosed) {
                directUdpFailed.incrementAndGet()
                udp.close()
                directDatagrams -= udp
                return null
            }
            udp.bind(InetSocketAddress(InetAddress.getByAddress(ByteArray(4)), 0))
            // The one-second timeout lets receiveDirect notice the closed flags without waiting
            // for traffic.
            udp.soTimeout = 1_000
            val created = DirectAssociation(udp)
            val installed = synchronized(routeGate) {
                if (closed || flow.closed.get() || flow.directAssociation != null) {
                    false
                } else {
                    flow.directAssociation = created
                    true
                }
            }
            if (!installed) {
                udp.close()
                directDatagrams -= udp
                return synchronized(routeGate) { flow.directAssociation }
            }
            workers.launch(workerDispatcher) { receiveDirect(flow, created) }
            return created
        } catch (_: Exception) {
            if (!closed && !flow.closed.get()) directUdpFailed.incrementAndGet()
            udp.close()
            directDatagrams -= udp
            return null
        }
    }

    /**
     * Only replies from a target sent to within the TTL are forwarded; others are dropped
     * silently. The allowance check and the write share outputGate so replies from the two receive
     * paths never interleave on the client stream. Any exception ends the loop and retires the
     * association.
     */
    private fun receiveDirect(flow: UdpFlow, current: DirectAssociation) {
        val buffer = ByteArray(65_507)
        try {
            while (!closed && !flow.closed.get() && !current.udp.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    current.udp.receive(packet)
                } catch (_: SocketTimeoutException) {
                    continue
                }
                val peer = packet.address as? Inet4Address ?: continue
                // Mux sessions use the smaller 8,192-byte cap; plain UDP flows allow the full
                // 65,507.
                val maximum = if (flow.sessionId == null) 65_507 else 8_192
                if (packet.length > maximum) continue
                val target = InetSocketAddress(peer, packet.port)
                synchronized(flow.outputGate) {
                    val admitted = synchronized(routeGate) {
                        if (closed || flow.closed.get() || flow.directAssociation !== current) return@synchronized false
                        val stamp = current.targets[target] ?: return@synchronized false
                        System.nanoTime() - stamp <= DIRECT_REPLY_TTL_NANOS
                    }
                    if (!admitted) return@synchronized
                    // SOCKS IPv4 form: type 1, four address bytes, then the port big-endian; port
                    // 53 becomes 0x00 0x35.
                    val address = byteArrayOf(1) + peer.address + byteArrayOf((packet.port shr 8).toByte(), packet.port.toByte())
                    directUdpReceived.incrementAndGet()
                    writeReply(flow, address, packet.data.copyOfRange(packet.offset, packet.offset + packet.length))
                }
            }
        } catch (_: Exception) {
        } finally {
            retireDirect(flow, current)
        }
    }

    /**
     * The flow field is cleared only if it still points at this association, so a newer one
     * installed meanwhile is kept.
     */
    private fun retireDirect(flow: UdpFlow, current: DirectAssociation) {
        synchronized(routeGate) {
            if (flow.directAssociation === current) flow.directAssociation = null
            current.targets.clear()
        }
        current.udp.close()
        directDatagrams -= current.udp
    }

    /**
     * Lengths are two bytes, big-endian. Mux replies carry the length-prefixed VLESS address
     * before the length-prefixed payload; plain UDP flows get only the payload part.
     */
    private fun writeReply(flow: UdpFlow, source: ByteArray, payload: ByteArray) {
        val output = flow.client.getOutputStream()
        if (flow.sessionId != null) {
            val address = vlessAddress(source)
            output.write(byteArrayOf((address.size shr 8).toByte(), address.size.toByte()))
            output.write(address)
        }
        output.write(byteArrayOf((payload.size shr 8).toByte(), payload.size.toByte()))
        output.write(payload)
        output.flush()
    }

    /**
     * Up to three attempts. An existing association is reused only when its endpoint is the one
     * currently selected; a rejected open moves on to the next attempt, and most other failures
     * return null. A new association is installed only if the endpoint is still selected,
     * replacing and closing any earlier one.
     */
    private fun association(flow: UdpFlow, workers: CoroutineScope): Association? {
        repeat(3) {
            val selected = selection() ?: return null
            synchronized(routeGate) { flow.association }?.takeIf { it.endpoint == selected.second }?.let { return it }
            val local = try {
                DatagramSocket(null)
            } catch (_: Exception) {
                return null
            }
            try {
                local.reuseAddress = false
                // Bound to an ephemeral port before the request so its port can be announced in
                // the ASSOCIATE request.
                local.bind(InetSocketAddress(InetAddress.getByName(""), 0))
                local.soTimeout = 1_000
                synchronized(routeGate) {
                    check(!closed && !flow.closed.get())
                    pendingDatagrams += local
                }
            } catch (_: Exception) {
                local.close(); return null
            }
            val controlSocket = try {
                // SOCKS5 UDP ASSOCIATE request from the local loopback port
                val bind = byteArrayOf(5, 3, 0, 1, 127, 0, 0, 1,
                    (local.localPort shr 8).toByte(), local.localPort.toByte())
                trackedOpen(selected.second, bind)
            } catch (_: SocketTimeoutException) {
                pendingDatagrams -= local
                local.close()
                return null
            } catch (_: Exception) {
                pendingDatagrams -= local
                local.close()
                if (!closed && !flow.closed.get()) rejected(selected.first, selected.second)
                return@repeat
            }
            var installed = false
            try {
                val input = controlSocket.getInputStream()
                val header = read(input, 3)
                val relayAddress = SocksWire.readAddress(input)
                require(header[0].toInt() == 5 && header[2].toInt() == 0)
                // A nonzero SOCKS reply code gives up; the finally block closes both sockets.
                if (header[1].toInt() != 0) return null
                val relay = relay(relayAddress)
                // Connecting the datagram socket makes it send to, and accept datagrams only from,
                // the relay.
                local.connect(relay)
                // The control socket has no read timeout from here on; controlWatch decides when
                // it ends.
                controlSocket.soTimeout = 0
                val candidate = Association(selected.second, controlSocket, local)
                installed = synchronized(routeGate) {
                    if (!closed && !flow.closed.get() && selection()?.second == selected.second) {
                        flow.association?.close()
                        flow.association = candidate
                        pendingDatagrams -= local
                        true
                    } else false
                }
                if (!installed) return@repeat
                workers.launch(workerDispatcher) { receive(flow, candidate) }
                workers.launch(workerDispatcher) { controlWatch(controlSocket, flow, candidate) }
                return candidate
            } catch (_: Exception) {
                return null
            } finally {
                pendingDatagrams -= local
                if (!installed) {
                    local.close()
                    controlSocket.close()
                    sockets.remove(controlSocket)
                }
            }
        }
        return null
    }

    /**
     * Each datagram must start with two reserved zero bytes and a zero fragment number and have at
     * least one more byte; a malformed datagram throws, ending the loop and retiring the
     * association. Oversized payloads are skipped. Writes happen only while this association is
     * still current and its endpoint still selected.
     */
    private fun receive(flow: UdpFlow, current: Association) {
        val buffer = ByteArray(65_507)
        try {
            while (!closed && !current.udp.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                try { current.udp.receive(packet) } catch (_: SocketTimeoutException) { continue }
                val data = packet.data.copyOfRange(packet.offset, packet.offset + packet.length)
                require(data.size >= 4 && data[0].toInt() == 0 && data[1].toInt() == 0 && data[2].toInt() == 0)
                val stream = ByteArrayInputStream(data)
                read(stream, 3)
                val address = SocksWire.readAddress(stream)
                val payload = stream.readBytes()
                if (payload.size > if (flow.sessionId == null) 65_507 else 8_192) continue
                synchronized(flow.outputGate) {
                    val available = synchronized(routeGate) {
                        !closed && flow.association === current && selection()?.second == current.endpoint
                    }
                    if (!available) return@synchronized
                    val output = flow.client.getOutputStream()
                    if (flow.sessionId != null) {
                        val vless = vlessAddress(address)
                        output.write(byteArrayOf((vless.size shr 8).toByte(), vless.size.toByte()))
                        output.write(vless)
                    }
                    output.write(byteArrayOf((payload.size shr 8).toByte(), payload.size.toByte()))
                    output.write(payload)
                    output.flush()
                }
            }
        } catch (_: Exception) {
        } finally {
            retire(flow, current)
        }
    }

    /**
     * EOF or an error on the control connection retires the association. For mux sessions the
     * one-second timeout wakes the loop so it can stop once the flow has moved to another
     * association; plain flows block until data or EOF arrives.
     */
    private fun controlWatch(
        control: Socket,
        flow: UdpFlow,
        current: Association,
    ) {
        try {
            val input = control.getInputStream()
            if (flow.sessionId != null) control.soTimeout = 1_000
            while (!closed && !control.isClosed) {
                try {
                    if (input.read() < 0) break
                } catch (_: SocketTimeoutException) {
                    if (synchronized(routeGate) { flow.association === current }) continue
                    break
                }
            }
        } catch (_: Exception) {
        } finally { retire(flow, current) }
    }

    /**
     * The flow field is cleared only if this association is still current; the sockets are closed
     * either way.
     */
    internal fun retire(flow: UdpFlow, current: Association) {
        synchronized(routeGate) {
            if (flow.association === current) flow.association = null
        }
        current.close()
        sockets -= current.control
    }

    /**
     * Holding routeGate for the whole shutdown makes every admission path see closed = true after
     * it. closeFlow releases each UDP flow's flowCapacity permit; TCP flows end once their sockets
     * are closed.
     */
    override fun close() {
        synchronized(routeGate) {
            closed = true
            runCatching { listener.close() }
            sockets.forEach { runCatching { it.close() } }
            directDatagrams.forEach { runCatching { it.close() } }
            pendingDatagrams.forEach { runCatching { it.close() } }
            udpFlows.forEach { closeFlow(it) }
            tcpFlows.clear()
            udpFlows.clear()
            sockets.clear()
            directDatagrams.clear()
            pendingDatagrams.clear()
        }
        accepting.cancel()
    }

    internal fun read(input: InputStream, count: Int) = SocksWire.read(input, count)
    /**
     * Reorders a SOCKS address, which is type, host and port, into VLESS order: port, then type,
     * then host. Type codes map 1 to 1, 3 to 2 and 4 to 3. For example, [1, a, b, c, d, 0, 53]
     * becomes [0, 53, 1, a, b, c, d]; a domain keeps its length byte in the host part.
     */
    private fun vlessAddress(socks: ByteArray): ByteArray {
        require(socks.size >= 3)
        val host = socks.copyOfRange(1, socks.size - 2)
        val type = when (socks[0].toInt()) { 1 -> 1; 3 -> 2; 4 -> 3; else -> error("Адрес SOCKS отклонён") }
        return socks.copyOfRange(socks.size - 2, socks.size) + byteArrayOf(type.toByte()) + host
    }

    /**
     * Reads the VLESS order (port, type, address) and returns the SOCKS order (type, address,
     * port). A zero port throws. Domains must be 1 to 253 bytes of printable ASCII without spaces;
     * port 443 with domain a.b gives [3, 3, a, ., b, 0x01, 0xBB].
     */
    internal fun destination(input: InputStream): ByteArray {
        val port = read(input, 2)
        require(port[0].toInt() != 0 || port[1].toInt() != 0)
        val type = read(input, 1)[0].toInt()
        val address = when (type) {
            1 -> byteArrayOf(1) + read(input, 4)
            2 -> {
                val length = read(input, 1)[0].toInt() and 0xff
                require(length in 1..253)
                val domain = read(input, length)
                require(domain.all { it.toInt() and 0xff in 0x21..0x7e })
                byteArrayOf(3, length.toByte()) + domain
            }
            3 -> byteArrayOf(4) + read(input, 16)
            else -> error("Адрес VLESS отклонён")
        }
        return address + port
    }

    /**
     * Takes the bound address from the ASSOCIATE reply, checks its length against its type and
     * replaces a wildcard address. Only an IPv4 loopback relay with a nonzero port is accepted, so
     * an IPv6 reply parses but fails the check.
     */
    private fun relay(address: ByteArray): InetSocketAddress {
        val length = when (address[0].toInt()) { 1 -> 4; 4 -> 16; else -> error("UDP relay отклонён") }
        require(address.size == length + 3)
        var host = InetAddress.getByAddress(address.copyOfRange(1, 1 + length))
        if (host.isAnyLocalAddress) host = InetAddress.getByName("")
        require(host.isLoopbackAddress && host is Inet4Address)
        val port = ((address[address.size - 2].toInt() and 0xff) shl 8) or (address.last().toInt() and 0xff)
        require(port in 1..65535)
        return InetSocketAddress(host, port)
    }
}
