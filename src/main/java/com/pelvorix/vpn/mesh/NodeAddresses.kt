/*
 * Moves the France node from its previous address to its current one, both for a bare host string
 * and for a saved profile with its AmneziaWG Endpoint lines.
 */
package com.pelvorix.vpn.mesh

import com.google.gson.JsonParser
import com.pelvorix.vpn.data.model.ProtocolType
import com.pelvorix.vpn.data.model.ServerConfig

object NodeAddresses {
    /** Catalogue scope of the rows that the isolated-mesh sync owns. */
    const val SCOPE = "isolated-mesh"
    const val FRANCE = "fr-1"
    const val PREVIOUS_FRANCE =
        "203.0.113.10"
    const val CURRENT_FRANCE =
        "203.0.113.30"

    /**
     * Only node "fr-1" on the previous address changes; every other pair comes back as given.
     */
    fun current(node: String, host: String): String =
        if (node == FRANCE && host == PREVIOUS_FRANCE)
            CURRENT_FRANCE
        else host

    // Moves a profile still pointing at the old France address to the current one,
    // rewriting the Endpoint lines inside AmneziaWG configs as well.
    fun profile(profile: ServerConfig): ServerConfig {
        // Profiles on another host, with their own config text, or without protocols stay as they
        // are.
        if (profile.host != PREVIOUS_FRANCE ||
            profile.configText.isNotBlank() ||
            profile.protocols.isEmpty()
        ) return profile
        // Each protocol must reach the France node, by mesh entry id or else direct node id.
        if (profile.protocols.any {
                (it.meshEntryId ?: it.directNodeId) != FRANCE
            }
        ) return profile

        return profile.copy(
            host = CURRENT_FRANCE,
            protocols = profile.protocols.map { protocol ->
                if (protocol.type == ProtocolType.AMNEZIAWG_3_1) {
                    // Throws if an AmneziaWG entry has no configJson.
                    val outer = JsonParser.parseString(
                        requireNotNull(protocol.configJson),
                    ).asJsonObject
                    // Only Endpoint lines holding the old address plus a port change; captured
                    // spacing and port are kept.
                    val rendered = outer.get("configText").asString
                        .replace(
                            Regex("""(?m)^(\h*Endpoint\h*=\h*)""" +
                                    Regex.escape(PREVIOUS_FRANCE) +
                                    """(:[0-9]+\h*\r?$)"""),
                        ) { match ->
                            match.groupValues[1] +
                                    CURRENT_FRANCE +
                                    match.groupValues[2]
                        }
                    outer.addProperty("configText", rendered)
                    protocol.copy(configJson = outer.toString())
                } else protocol
            },
        )
    }
}
