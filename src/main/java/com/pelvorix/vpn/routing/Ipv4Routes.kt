package com.pelvorix.vpn.routing

object Ipv4Routes {
    val lan: List<Ipv4Block> = listOf(
        "",
        "",
        "",
        "",
        ""
    ).map(Ipv4Block::parse)
}
