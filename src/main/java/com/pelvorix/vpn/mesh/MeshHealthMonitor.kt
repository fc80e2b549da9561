/*
 * Counts failures per node and blocks a node once its count reaches the threshold. One success
 * clears both its count and its block.
 */
package com.pelvorix.vpn.mesh

class MeshHealthMonitor(private val failureThreshold: Int = 3) {

    private val failures = mutableMapOf<String, Int>()
    private val blocked = mutableSetOf<String>()

    init {
        require(failureThreshold in 1..10)
    }

    fun success(nodeId: String) {
        failures.remove(nodeId)
        blocked.remove(nodeId)
    }

    fun failure(nodeId: String): Boolean {
        val count = (failures[nodeId] ?: 0) + 1
        failures[nodeId] = count
        if (count >= failureThreshold) blocked.add(nodeId)
        // Past the threshold, the count keeps growing and the node stays blocked.
        return blocked.contains(nodeId)
    }

    fun isAvailable(nodeId: String): Boolean = nodeId !in blocked
}
