/*
 * Builds a fixed DNS A query for example.com with a caller-chosen id, and checks whether a
 * received packet answers that exact query. If it does, it returns the response code and the
 * answer count.
 */
package com.pelvorix.vpn.core

object RoutingBypassDns {
  fun query(id: Int): ByteArray {
    require(id in 0..0xFFFF)
    // Header: id, RD set, one question; then QNAME example.com, type A, class IN.
    return byteArrayOf((id shr 8).toByte(), id.toByte(), 1, 0, 0, 1, 0, 0, 0, 0, 0, 0) +
      byteArrayOf(7) + "example".toByteArray() + byteArrayOf(3) + "com".toByteArray() + byteArrayOf(0, 0, 1, 0, 1)
  }

  fun response(query: ByteArray, packet: ByteArray, length: Int): Pair<Int, Int>? {
    // 29 is the query's full length: a 12-byte header, a 13-byte name and 4 bytes of type and
    // class.
    if (query.size != 29 || length > packet.size || query.size > length) return null
    // Requires a matching id, QR set, opcode 0, AA and TC clear, and exactly one question.
    if (packet[0] != query[0] || packet[1] != query[1] || packet[2].unsigned() and 0xF8 != 0x80 ||
      packet[2].unsigned() and 2 != 0 || packet[4].unsigned() != 0 || packet[5].unsigned() != 1) {
      return null
    }
    // The echoed question section must match the query byte for byte.
    for (index in 12 until query.size) if (packet[index] != query[index]) return null
    // Returns the RCODE (the low 4 bits of byte 3) paired with the big-endian ANCOUNT.
    return packet[3].unsigned() and 0x0F to (packet[6].unsigned() shl 8 or packet[7].unsigned())
  }

  private fun Byte.unsigned() = toInt() and 0xFF
}
