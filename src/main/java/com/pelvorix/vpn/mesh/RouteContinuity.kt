/*
 * Scores a switch between two server configs using the direct and mesh-pair catalogues: 0 means
 * the same route, 1 a close change, and 2 an unrelated one.
 */
package com.pelvorix.vpn.mesh

import com.pelvorix.vpn.data.model.ServerConfig

object RouteContinuity {
    fun tier(source: ServerConfig, target: ServerConfig): Int {
        val sourceDirect = DirectCatalogue.node(source)
        val targetDirect = DirectCatalogue.node(target)
        if (sourceDirect != null && targetDirect != null) {
            return if (sourceDirect.id == targetDirect.id) 0 else 1
        }
        val sourcePair = MeshPairCatalogue.pair(source)
        // A target with no pair scores 2 unless both configs were direct nodes.
        val targetPair = MeshPairCatalogue.pair(target) ?: return 2
        // A direct-only source uses its own id as the entry, so moving from A to pair A→B matches
        // entries and scores 1.
        val sourceEntry = sourceDirect?.id ?: (sourcePair ?: return 2).entry
        if (targetPair.entry != sourceEntry) return 2
        // A direct source also exits at its own node.
        return if (targetPair.exit == (sourcePair?.exit ?: sourceEntry)) 0 else 1
    }
}
