/*
 * Pairs a policy with the IPv4 blocks that its LAN flag excludes.
 */
package com.pelvorix.vpn.routing

class SplitTunnelSnapshot(val policy: SplitTunnelPolicy) {
    val exclusions: List<Ipv4Block> = if (policy.bypassLan) Ipv4Routes.lan else emptyList()
}
