/*
 * Private, carrier-grade NAT and link-local IPv4 ranges that the LAN bypass excludes.
 */
package com.pelvorix.vpn.routing

object Ipv4Routes {
    val lan: List<Ipv4Block> = listOf(
        "10.0.0.0/8",
        "100.64.0.0/10",
        "169.254.0.0/16",
        "172.16.0.0/12",
        "192.168.0.0/16"
    ).map(Ipv4Block::parse)
}
