/*
 * Picks the best available node for a role and builds a route of an entry node plus a distinct
 * exit node.
 */
package com.pelvorix.vpn.mesh

object MeshNodeSelector {

    /**
     * Equal scores are broken by ascending id, so the choice is deterministic. Returns null when
     * no node qualifies.
     */
    fun best(
        nodes: List<MeshNodeHealth>,
        role: MeshRole,
        excluded: Set<String> = emptySet()
    ): MeshNodeHealth? = nodes
        .asSequence()
        .filter { it.available && role in it.roles && it.id !in excluded }
        .sortedWith(compareByDescending<MeshNodeHealth> { score(it) }.thenBy { it.id })
        .firstOrNull()

    fun route(
        nodes: List<MeshNodeHealth>,
        entryExcluded: Set<String> = emptySet()
    ): List<MeshNodeHealth> {
        val entry = best(nodes, MeshRole.ENTRY, entryExcluded) ?: return emptyList()
        // Excluding the entry's id keeps the exit distinct. With no usable exit, the route holds
        // only the entry.
        val exit = best(nodes, MeshRole.EXIT, setOf(entry.id))
            ?: return listOf(entry)
        return listOf(entry, exit)
    }

    // Weighted score: half latency, a quarter load (scaled by resources), a quarter packet loss.
    private fun score(node: MeshNodeHealth): Double {
        // A missing latency counts as the worst value, 2000 ms.
        val latency = node.latencyMs?.coerceIn(1, 2_000) ?: 2_000
        val cores = node.cpuCores.coerceIn(1, 32)
        val ram = node.ramMb.coerceIn(512, 32_768)

        val latencyScore = 1.0 - (latency / 2_000.0)
        val resourceScore = (cores / 32.0 + ram / 32_768.0) / 2.0
        val loadScore = 1.0 - (node.loadPercent.coerceIn(0, 100) / 100.0)
        val lossPenalty = 1.0 - (node.packetLossPercent.coerceIn(0, 100) / 100.0)

        // Example: 200 ms latency, 50% load, no loss and maximal resources give 0.45 +
        // 0.5×1.0×0.25 + 0.25 = 0.825. Weak resources shrink only the load term, by roughly half
        // at most.
        return (latencyScore * 0.50) +
            (loadScore * (0.50 + resourceScore / 2.0) * 0.25) +
            (lossPenalty * 0.25)
    }
}
