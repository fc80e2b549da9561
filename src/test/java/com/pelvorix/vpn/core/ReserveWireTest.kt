/*
 * Checks three wire formats byte by byte, with no real network. The first is a SOCKS5 exchange: a
 * one-shot loopback server runs the server side of the password handshake and records the client's
 * connect request. The second is strict parsing of an HTTP response whose body holds one IPv4
 * address. The third is a DNS A query and the check that an answer echoes it. Each check goes
 * through the production encoders and decoders in both directions, so client and server code must
 * agree.
 */
package com.pelvorix.vpn.core

import java.io.ByteArrayInputStream
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** The wire formats the reserve probes and the routing probe speak. */
class ReserveWireTest {
    /**
     * Serves exactly one connection and then stops accepting. A failure inside the exchange, such
     * as a wrong password, is swallowed by runCatching, so the daemon thread just ends and the
     * client sees its own error.
     */
    private fun socksServer(password: String, check: (ByteArray) -> Unit): ServerSocket {
        // Port 0 picks a free ephemeral port and the backlog is 1, because only one client ever
        // connects.
        val server = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        thread(isDaemon = true) {
            server.accept().use { socket ->
                runCatching {
                    SocksWire.authenticateServer(socket, password)
                    val input = socket.getInputStream()
                    // Reads the 3 fixed request bytes (version, command, reserved) and then the
                    // address, and hands them to check before any reply is written. The captured
                    // request is therefore set before the client's connect can return.
                    check(SocksWire.read(input, 3) + SocksWire.readAddress(input))
                    socket.getOutputStream().write(byteArrayOf(5, 0, 0, 1, 127, 0, 0, 1, 0, 80))
                    // Blocks until the client closes, so the reply is not cut off by this side
                    // closing first.
                    input.read()
                }
            }
        }
        return server
    }

    @Test
    fun socksClientAndServerAgreeOnAuthAndConnect() {
        var request: ByteArray? = null
        socksServer("secret") { request = it }.use { server ->
            SocksWire.connect(ReserveEndpoint(server.localPort, "secret"), "api.ipify.org", 443).close()
        }
        val host = "api.ipify.org".toByteArray()
        // Version 5, command 1 (connect), reserved 0, address type 3 (domain name), length byte,
        // host bytes, then port 443 as the big-endian bytes 0x01 and 0xBB (1 and -69 as signed
        // bytes).
        assertArrayEquals(byteArrayOf(5, 1, 0, 3, host.size.toByte()) + host + byteArrayOf(1, -69), request)
        socksServer("secret") {}.use { server ->
            assertThrows(IllegalStateException::class.java) {
                // The server's handshake rejects the mismatched password, and the client reports
                // it as IllegalStateException.
                SocksWire.connect(ReserveEndpoint(server.localPort, "wrong"), "api.ipify.org", 443)
            }
        }
    }

    private fun ipv4(response: String) = ReserveHttpResponse.ipv4(ByteArrayInputStream(response.toByteArray()))

    @Test
    fun exitLookupResponseIsParsedStrictly() {
        // Content-Length 13 covers the 12-character address plus the trailing newline, which the
        // parser drops.
        assertEquals("198.51.100.7", ipv4("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 13\r\n\r\n198.51.100.7\n"))
        assertEquals("198.51.100.7", ipv4("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5;ext=\"a b\"\r\n198.5\r\n7\r\n1.100.7\r\n0\r\nX-Trace: 1\r\n\r\n"))
        // No length and no chunking: the body runs to the end of the stream.
        assertEquals("198.51.100.7", ipv4("HTTP/1.1 200 OK\r\nConnection: close\r\n\r\n198.51.100.7"))
        // Rejected inputs: a non-200 status, a header name containing a space, a compressed body,
        // an octet with a leading zero, and a chunked body that is not a dotted address followed
        // by a Host trailer.
        listOf(
            "HTTP/1.1 404 Not Found\r\n\r\n198.51.100.7",
            "HTTP/1.1 200 OK\r\nBad Name: x\r\n\r\n198.51.100.7",
            "HTTP/1.1 200 OK\r\nContent-Encoding: gzip\r\n\r\n198.51.100.7",
            "HTTP/1.1 200 OK\r\n\r\n198.51.100.07",
            "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n3\r\n1.2\r\n0\r\nHost: x\r\n\r\n",
        ).forEach { assertThrows(it, ReserveHttpResponseException::class.java) { ipv4(it) } }
    }

    @Test
    fun dnsQueryIsAnAQuestionThatItsAnswerEchoes() {
        val query = RoutingBypassDns.query(0x1234)
        // A 12-byte DNS header plus the question section.
        assertEquals(29, query.size)
        // copyOf pads the answer with zeros up to 64 bytes. Byte 2 is set to 0x81 and byte 3 to
        // 0x80, which sets the response flag and both recursion flags with response code 0, and
        // byte 7 sets the answer count to 1.
        val answer = query.copyOf(64).also {
            it[2] = 0x81.toByte(); it[3] = 0x80.toByte(); it[7] = 1
        }
        assertEquals(0 to 1, RoutingBypassDns.response(query, answer, 45))
        // Clearing byte 1 turns the ID 0x1234 into 0x1200, so the answer no longer echoes the
        // query and no result comes back.
        assertNull(RoutingBypassDns.response(query, answer.also { it[1] = 0 }, 45))
    }
}
