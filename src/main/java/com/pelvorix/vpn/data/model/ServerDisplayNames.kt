/*
 * Builds a display copy of a server by relabelling its nodes and title from a fixed id-to-city
 * table. Each protocol's direct, entry, exit and relay names are looked up by their node ids; a
 * null or unknown id keeps the old name. The title then comes from the first of these that
 * applies: a mesh route, a label for a listed host, the first protocol's mapped direct node id, or
 * the original name.
 */
package com.pelvorix.vpn.data.model

fun ServerConfig.withDisplayNames(): ServerConfig {
    val nameMap = mapOf(
        "ihc-1" to "Амстердам",
        "ihc-2" to "Гаага",
        "firstvds-1" to "Голландия",
        "mchost-ams-1" to "Роттердам",
        "us-2" to "Париж",
        "mchost-ams-2" to "Харлем",
        "ihc-3" to "Гауда",
        "ihc-4" to "Делфт",
        "mchost-nl-3" to "Лейден",
        "firstvds-ams-1" to "Алмере",
        "firstvds-ams-2" to "Утрехт",
        "fr-1" to "Лион",
        "fr-2" to "Марсель",
        "de-2" to "Берлин",
        "ch-1" to "Цюрих",
        "ch-2" to "Женева",
    )

    val updatedProtocols = protocols.map { p ->
        p.copy(
            directNodeName = p.directNodeId?.let { nameMap[it] } ?: p.directNodeName,
            meshEntryName = p.meshEntryId?.let { nameMap[it] } ?: p.meshEntryName,
            meshExitName = p.meshExitId?.let { nameMap[it] } ?: p.meshExitName,
            meshRelayName = p.meshRelayId?.let { nameMap[it] } ?: p.meshRelayName,
        )
    }

    // Construct route name if it's a mesh configuration
    val finalName = run {
        // Only the first protocol with both entry and exit ids shapes the title; e.g. entry ihc-1,
        // a nameless relay id r and exit fr-1 give "Амстердам → r → Лион".
        val firstMesh = updatedProtocols.firstOrNull { it.meshEntryId != null && it.meshExitId != null }
        if (firstMesh != null && firstMesh.meshEntryName != null && firstMesh.meshExitName != null) {
            buildList {
                add(firstMesh.meshEntryName)
                if (firstMesh.meshRelayId != null) {
                    add(firstMesh.meshRelayName ?: firstMesh.meshRelayId)
                }
                add(firstMesh.meshExitName)
            }.joinToString(" → ")
        } else {
            // Used when no mesh route has both names; the last fallback ignores directNodeName and
            // goes straight to name.
            when (host) {
                "203.0.113.1", "203.0.113.2", "203.0.113.3" -> "Амстердам · $host"
                "203.0.113.4", "203.0.113.5", "203.0.113.6" -> "Гаага · $host"
                else -> updatedProtocols.firstOrNull()?.directNodeId?.let { nameMap[it] } ?: name
            }
        }
    }

    return copy(
        name = finalName,
        protocols = updatedProtocols,
    )
}
