/*
 * Orders hosts by a random draw weighted toward lower pressure, giving all hosts of one group the
 * same rank, and separately flags a host whose pressure far exceeds the coolest other host's.
 */
package com.pelvorix.vpn.connection

import kotlin.math.ln
import kotlin.random.Random

object LoadDistribution {
    fun ranks(
        hosts: List<String>,
        pressures: Map<String, Double>,
        random: Random = Random.Default,
        groups: Map<String, String> = emptyMap(),
    ): Map<String, Int> {
        val grouped = linkedMapOf<String, MutableList<String>>()
        for (host in hosts.distinct()) {
            grouped.getOrPut(groups[host] ?: host) { mutableListOf() }.add(host)
        }
        val weighted = grouped.map { (group, members) ->
            val pressure = members.mapNotNull { host ->
                pressures[host]?.takeIf { it.isFinite() && it in 0.0..1.0 }
            }.maxOrNull() ?: 0.5
            // A group's key is exponential with rate 1 - pressure, floored at 0.05 so even full
            // pressure can be drawn; lower keys rank first, so pressure 0.1 draws keys nine times
            // smaller on average than pressure 0.9.
            val weight = (1.0 - pressure).coerceAtLeast(0.05)
            val key = -ln(random.nextDouble().coerceAtLeast(1.0e-12)) / weight
            group to key
        }.sortedBy { it.second }
        val ranks = weighted.withIndex().associate { it.value.first to it.index }
        return hosts.associateWith { ranks.getValue(groups[it] ?: it) }
    }

    fun overloaded(host: String, hosts: List<String>, pressures: Map<String, Double>): Boolean {
        val own = pressures[host] ?: return false
        val coolest = hosts.filter { it != host }.mapNotNull(pressures::get).minOrNull() ?: return false
        // Both limits must hold: own 0.9 against coolest 0.6 is overloaded, but against 0.7 the
        // 0.2 gap is not.
        return own >= 0.85 && own - coolest >= 0.25
    }
}
