/*
 * Finds a candidate's entry node and maps it to a city group and a hosting provider, which reserve
 * selection uses to spread reserves. City and provider both return null whenever entry does, or
 * when the node is missing from their table.
 */
package com.pelvorix.vpn.connection

import com.pelvorix.vpn.mesh.IsolatedNodes

internal object ReserveDiversity {
    /**
     * Nodes with the same value count as one city, so fr-1 and us-2 are never treated as different
     * cities.
     */
    private val cityGroups = mapOf(
        "fra-1" to "8.68/50.11", "tyo-1" to "139.69/35.68",
        "sin-1" to "103.82/1.35", "lax-1" to "-118.24/34.05",
        "ihc-1" to "4.9/52.37", "ihc-2" to "5.6/52.1", "ch-1" to "8.54/47.38",
        "mchost-ams-1" to "4.48/51.92", "fr-1" to "2.35/48.86", "us-2" to "2.35/48.86",
        "pl-1" to "21.01/52.23", "uk-1" to "-.12/51.5", "es-1" to "-3.7/40.42",
        "it-1" to "12.49/41.9", "ch-2" to "6.14/46.2", "fr-2" to "4.84/45.76",
        "de-2" to "13.4/52.52", "hel-1" to "24.94/60.17",
        "ihc-3" to "4.9/52.37", "ihc-4" to "4.9/52.37",
        "mchost-ams-2" to "4.9/52.37",
        "mchost-nl-3" to "4.49/52.16",
        "firstvds-ams-1" to "4.9/52.37", "firstvds-ams-2" to "4.9/52.37",
    )

    /**
     * A node missing here, such as fra-1, has no provider, so diversityPreference adds no provider
     * bonus for it.
     */
    private val providers = mapOf(
        "pl-1" to "adminvps", "uk-1" to "adminvps", "es-1" to "adminvps",
        "it-1" to "adminvps", "ch-2" to "adminvps", "fr-2" to "adminvps",
        "de-2" to "adminvps", "hel-1" to "justhosting",
        "ihc-1" to "ihc", "ihc-2" to "ihc", "ihc-3" to "ihc", "ihc-4" to "ihc",
        "mchost-ams-1" to "mchost", "mchost-ams-2" to "mchost",
        "mchost-nl-3" to "mchost",
        "firstvds-ams-1" to "firstvds", "firstvds-ams-2" to "firstvds",
    )

    fun entry(candidate: ConnectionCandidate): String? {
        // The selected transport is used only if it names an entry or direct node; otherwise the
        // first such protocol is used.
        val transport = candidate.transport.takeIf { it.meshEntryId != null || it.directNodeId != null }
            ?: candidate.server.protocols.firstOrNull { it.meshEntryId != null || it.directNodeId != null }
        val entry = transport?.meshEntryId ?: transport?.directNodeId
            ?: IsolatedNodes.hosts.entries.firstOrNull { candidate.server.host in it.value }?.key
        // Any node not listing the server host in IsolatedNodes is dropped, even one named by the
        // transport.
        return entry.takeIf { it != null && it !in DevelopmentServers.revokedNodes }
            ?.takeIf { IsolatedNodes.hosts[it]?.contains(candidate.server.host) == true }
    }

    fun city(candidate: ConnectionCandidate): String? =
        entry(candidate)?.let(cityGroups::get)

    fun provider(candidate: ConnectionCandidate): String? =
        entry(candidate)?.let(providers::get)
}
