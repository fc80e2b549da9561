/*
 * Routes only over nodes the monitor reports available, and feeds failure and success reports back
 * into that same monitor.
 */
package com.pelvorix.vpn.mesh

class MeshRouteManager(private val monitor: MeshHealthMonitor = MeshHealthMonitor()) {
    fun choose(nodes: List<MeshNodeHealth>) = MeshNodeSelector.route(nodes.filter { monitor.isAvailable(it.id) })
    fun reportFailure(nodeId: String) = monitor.failure(nodeId)
    fun reportSuccess(nodeId: String) = monitor.success(nodeId)
}
