/*
 * IPv4 CIDR blocks are held as unsigned 32-bit values in a Long, parsed from dotted text, tested
 * for membership and printed back.
 */
package com.pelvorix.vpn.routing

data class Ipv4Block(val address: Long, val prefix: Int) {
    val last: Long get() = address + (1L shl (32 - prefix)) - 1L

    override fun toString(): String =
        (24 downTo 0 step 8).joinToString(".") { ((address shr it) and 0xff).toString() } +
            "/$prefix"

    fun contains(ip: Long): Boolean = ip in address..last

    companion object {
        private val octet = Regex("[0-9]{1,3}")

        fun parse(value: String): Ipv4Block {
            val parts = value.split('/')
            require(parts.size == 2)
            val octets = parts[0].split('.')
            require(octets.size == 4 && octets.all { it.matches(octet) && it.toInt() in 0..255 })
            val address = octets.fold(0L) { acc, octet -> (acc shl 8) or octet.toLong() }
            val prefix = parts[1].toInt()
            require(prefix in 0..32)
            val mask = if (prefix == 0) 0L else (0xffffffffL shl (32 - prefix)) and 0xffffffffL
            require(address and mask == address) { "Non-canonical IPv4 prefix" }
            return Ipv4Block(address, prefix)
        }
    }
}
