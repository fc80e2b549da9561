/*
 * Derives a hex SHA-256 key for a network from its handle, interface name and link details, so the
 * same addresses, DNS servers and routes give the same key whatever their order or repeats.
 */
package com.pelvorix.vpn.connection

import java.nio.ByteBuffer
import java.security.MessageDigest

object PhysicalNetworkIdentity {
    fun key(
        handle: Long,
        interfaceName: String?,
        addresses: List<String>,
        dnsServers: List<String>,
        routes: List<String>,
    ): String {
        val digest = MessageDigest.getInstance("SHA-256")

        fun number(value: Int) {
            digest.update(ByteBuffer.allocate(Int.SIZE_BYTES).putInt(value).array())
        }

        // Length prefixes keep field boundaries unambiguous, so ["ab","c"] and ["a","bc"] hash
        // differently.
        fun text(value: String) {
            val bytes = value.toByteArray(Charsets.UTF_8)
            number(bytes.size)
            digest.update(bytes)
        }

        fun values(value: List<String>) {
            val sorted = value.distinct().sorted()
            number(sorted.size)
            sorted.forEach(::text)
        }

        text("sample-physical-network-v1")
        digest.update(ByteBuffer.allocate(Long.SIZE_BYTES).putLong(handle).array())
        // The presence flag keeps a missing interface name from hashing like any present one.
        number(if (interfaceName == null) 0 else 1)
        interfaceName?.let(::text)
        values(addresses)
        values(dnsServers)
        values(routes)
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
