/*
 * Implements SOCKS5 with username/password sub-negotiation on both sides. authenticateServer
 * answers an inbound client, while open and connect dial the local loopback port of a
 * ReserveEndpoint. connect builds a domain-name CONNECT request, hands it to open for the
 * greeting, the authentication and the sending step, then reads and checks the reply. read
 * underlies every parse and never returns a short array.
 */
package com.pelvorix.vpn.core

import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest

object SocksWire {
  fun read(input: InputStream, count: Int): ByteArray {
    val output = ByteArray(count)
    var offset = 0
    while (offset < count) {
      val read = input.read(output, offset, count - offset)
      // At end of stream read returns -1, so a truncated message throws IllegalStateException.
      check(read > 0)
      offset += read
    }
    return output
  }

  fun readAddress(input: InputStream): ByteArray {
    val type = read(input, 1)
    val address = when (type[0].toInt()) {
      1 -> read(input, 4)
      4 -> read(input, 16)
      3 -> {
        val length = read(input, 1)
        length + read(input, length[0].toInt() and 255)
      }
      else -> error("Адрес SOCKS отклонён")
    }
    // Returns the type byte, the address and a 2-byte port. For example, domain "a.b" yields 1 + 1
    // + 3 + 2 = 7 bytes.
    return type + address + read(input, 2)
  }

  fun authenticateServer(socket: Socket, password: String) {
    val input = socket.getInputStream()
    val output = socket.getOutputStream()
    val methods = read(input, 2)
    require(methods[0] == 5.toByte() && (methods[1].toInt() and 255) > 0)
    // Method 2, username/password, must be among the offered methods.
    require(2 in read(input, methods[1].toInt() and 255))
    output.write(byteArrayOf(5, 2))
    output.flush()
    val metadata = read(input, 2)
    require(metadata[0] == 1.toByte())
    val client = read(input, metadata[1].toInt() and 255)
    val secret = read(input, read(input, 1)[0].toInt() and 255)
    // The username must be the literal "mesh", and the password is compared with
    // MessageDigest.isEqual.
    val accepted = client.contentEquals("mesh".toByteArray()) &&
      MessageDigest.isEqual(secret, password.toByteArray())
    // The status is written before the check, so a rejected client gets status 1 before the
    // exception.
    output.write(byteArrayOf(1, if (accepted) 0 else 1))
    output.flush()
    check(accepted)
  }

  fun open(endpoint: ReserveEndpoint, request: ByteArray, created: (Socket) -> Unit = {}): Socket {
    val socket = Socket()
    return try {
      // created receives the socket before it connects.
      created(socket)
      socket.connect(InetSocketAddress("127.0.0.1", endpoint.port), 2_500)
      socket.soTimeout = 3_000
      val input = socket.getInputStream()
      val output = socket.getOutputStream()
      output.write(byteArrayOf(5, 1, 2))
      output.flush()
      check(read(input, 2).contentEquals(byteArrayOf(5, 2)))
      val password = endpoint.password.toByteArray()
      // The password must fit the one-byte length field of the sub-negotiation.
      require(password.size in 1..255)
      output.write(byteArrayOf(1, 4) + "mesh".toByteArray() + byteArrayOf(password.size.toByte()) + password)
      output.flush()
      check(read(input, 2).contentEquals(byteArrayOf(1, 0)))
      output.write(request)
      output.flush()
      socket
    } catch (error: Exception) {
      socket.close()
      throw error
    }
  }

  @Throws(IOException::class)
  fun connect(
    endpoint: ReserveEndpoint,
    host: String,
    port: Int,
    readTimeoutMillis: Int = 3_000,
    created: (Socket) -> Unit = {},
  ): Socket {
    require(readTimeoutMillis > 0)
    val name = host.toByteArray(Charsets.US_ASCII)
    require(name.size in 1..253)
    // The request is version 5, CONNECT, reserved 0, ATYP 3 and the name, with a big-endian port:
    // 443 becomes 0x01, 0xBB.
    val socket = open(endpoint, byteArrayOf(5, 1, 0, 3, name.size.toByte()) + name + byteArrayOf((port shr 8).toByte(), port.toByte()), created)
    try {
      socket.soTimeout = readTimeoutMillis
      val reply = read(socket.getInputStream(), 3)
      // The reply's bound address is read in full before the status check.
      readAddress(socket.getInputStream())
      check(reply[0] == 5.toByte() && reply[1] == 0.toByte())
      return socket
    } catch (error: Exception) {
      socket.close()
      throw error
    }
  }
}
