/*
 * Runs a native transport binary for the ANYTLS, MIERU and AMNEZIAWG_3_1 protocols as a child
 * process. start checks the candidate, picks a loopback port and a random local password, and
 * opens a local socket. A coroutine on that socket protects descriptors the child sends over it.
 * start then launches the binary, writes a JSON request to its stdin and waits for a READY line.
 * stop tears all of this down and clears port and password, and start calls it on any failure.
 */
package com.pelvorix.vpn.core

import android.net.LocalServerSocket
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.system.Os
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pelvorix.vpn.connection.ConnectionCandidate
import com.pelvorix.vpn.connection.DevelopmentServers
import com.pelvorix.vpn.data.model.ProtocolType
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

internal class ExtraTransport(private val vpn: VpnService) {
    private var process: Process? = null; private var protectServer: LocalServerSocket? = null; private var worker: Job? = null
    var port = 0; private set; var password = ""; private set
    suspend fun start(candidate: ConnectionCandidate) = withContext(Dispatchers.IO) {
        require(candidate.transport.type in setOf(ProtocolType.ANYTLS, ProtocolType.MIERU, ProtocolType.AMNEZIAWG_3_1))
        DevelopmentServers.requireTransportAllowed(candidate.server.host)
        val cfg = candidate.transport.configJson?.let { JsonParser.parseString(it).asJsonObject } ?: JsonObject()
        // Returns an empty string when the key is absent, and throws when a value is longer than
        // 16384 characters.
        fun text(key: String) = cfg.get(key)?.asString?.also { require(it.length <= 16384) } ?: ""
        val name = "melissa-extra-${android.os.Process.myPid()}-${UUID.randomUUID()}"
        // Binds port 0 so the system picks a free loopback port, then closes the socket and passes
        // only the number to the child as LocalPort.
        port = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        // 24 random bytes become a 48-character lowercase hex string.
        password = ByteArray(24).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        val request = mapOf("Protocol" to candidate.transport.type.name, "Host" to candidate.server.host, "Port" to candidate.transport.port, "Password" to text("password"), "Username" to text("username"), "CertificatePem" to text("certificatePem"), "ServerName" to text("serverName"), "ConfigText" to (cfg.get("configText")?.asString ?: candidate.server.configText), "ProtectSocket" to name, "LocalPort" to port, "LocalPassword" to password)
        // Every protocol except the AWG case needs a non-blank password in the config.
        if (!candidate.isAwg) require(text("password").isNotBlank())
        val local = LocalServerSocket(name); protectServer = local
        // Protects sockets handed over by the native transport so they bypass the VPN
        worker = CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
            while (isActive) {
                (try { local.accept() } catch (e: Exception) { break }).use { socket ->
                    socket.soTimeout = 3000
                    // Only clients running under this app's own uid are served; any other client
                    // is closed without a reply.
                    if (socket.peerCredentials.uid != android.os.Process.myUid()) return@use
                    try {
                        // Reading one data byte is what delivers the ancillary descriptors
                        // attached to it; at end of stream the client is dropped.
                        if (socket.inputStream.read() < 0) return@use
                        val descriptors = socket.ancillaryFileDescriptors.orEmpty()
                        val ok = try {
                            // The message must carry exactly one descriptor. The protected copy
                            // comes from dup and is closed by use, while the received originals
                            // are always closed in the finally block.
                            descriptors.size == 1 && ParcelFileDescriptor.dup(descriptors.single()).use { vpn.protect(it.fd) }
                        } finally {
                            descriptors.forEach { runCatching { Os.close(it) } }
                        }
                        // One reply byte reports the result to the child: 1 if protect succeeded,
                        // 0 otherwise.
                        socket.outputStream.write(if (ok) 1 else 0)
                    } catch (e: Exception) {
                        // A failed exchange only drops this client
                    }
                }
            }
        }
        val binary = File(vpn.applicationInfo.nativeLibraryDir, "libmesh_extra.so")
        val child = ProcessBuilder(binary.absolutePath).redirectError(File("/dev/null")).start()
        process = child
        try {
            // Closing stdin after the JSON marks the end of the request for the child.
            child.outputStream.bufferedWriter().use { it.write(Gson().toJson(request)) }
            // Reads stdout only when bytes are available and otherwise sleeps 10 ms, so the 3000
            // ms timeout can interrupt the wait. It fails if the child exits, stdout ends, or the
            // line passes 32 characters. Byte 10 (newline) ends the line.
            val ready = withTimeout(3000) { val out = StringBuilder(); while (true) { ensureActive(); check(child.isAlive) { "Не запущен транспорт" }; if (child.inputStream.available() == 0) { delay(10); continue }; val b = child.inputStream.read(); check(b >= 0 && out.length < 32) { "Не запущен транспорт" }; if (b == 10) break; out.append(b.toChar()) }; out.toString() }
            check(ready == "READY" && child.isAlive) { "Не запущен транспорт" }
        } catch (e: Exception) { stop(); throw e }
    }
    /**
     * Waits up to 2 s after destroy before force-killing the child. Closing the local socket makes
     * accept throw, which ends the worker loop.
     */
    fun stop() { process?.destroy(); if (process?.waitFor(2, TimeUnit.SECONDS) == false) process?.destroyForcibly(); process = null; runCatching { protectServer?.close() }; protectServer = null; worker?.cancel(); worker = null; port = 0; password = "" }
}
