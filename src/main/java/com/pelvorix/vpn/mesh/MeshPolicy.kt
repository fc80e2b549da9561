/*
 * Turns a list of node health records into an ordered node chain for the given mesh mode.
 */
package com.pelvorix.vpn.mesh

class MeshPolicy(private val manager: MeshRouteManager = MeshRouteManager()) {
    fun choose(nodes: List<MeshNodeHealth>, mode: MeshMode): List<MeshNodeHealth> {
        return when (mode) {
            MeshMode.STANDARD -> listOfNotNull(MeshNodeSelector.best(nodes, MeshRole.EXIT))
            MeshMode.MESH -> manager.choose(nodes)
            // Picks entry, then relay, then exit, and excludes already chosen ids at each step. If
            // a role has no node, it returns the partial chain built so far.
            MeshMode.HIDDEN -> {
                val entry = MeshNodeSelector.best(nodes, MeshRole.ENTRY) ?: return emptyList()
                val relay = MeshNodeSelector.best(nodes, MeshRole.RELAY, setOf(entry.id)) ?: return listOf(entry)
                val exit = MeshNodeSelector.best(nodes, MeshRole.EXIT, setOf(entry.id, relay.id)) ?: return listOf(entry, relay)
                listOf(entry, relay, exit)
            }
        }
    }
}
