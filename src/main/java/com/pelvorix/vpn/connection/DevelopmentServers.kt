/*
 * Checks server hosts and profiles: allowsTransport accepts only canonical dotted-quad IPv4
 * literals outside reserved ranges and the protected and quarantined sets. allowsProfile adds
 * checks on the node ids a profile references and on hosts listed in the IsolatedNodes map. The
 * require variants throw IllegalArgumentException with a fixed message when their check fails.
 */
package com.pelvorix.vpn.connection

import com.pelvorix.vpn.data.model.ServerConfig
import com.pelvorix.vpn.mesh.IsolatedNodes

/** Rejects revoked nodes, quarantined addresses and reserved IPv4 ranges. */
object DevelopmentServers {
    val revokedNodes = setOf("firstvds-1")
    val quarantinedAddresses: Set<String> = emptySet()
    val directoryHosts: Set<String> = setOf("127.0.0.1")
    val addresses: Set<String> = emptySet()
    val protectedAddresses: Set<String> = emptySet()

    fun allowsProfile(server: ServerConfig): Boolean {
        if (!allowsTransport(server.host)) return false
        if (server.protocols.any { profile ->
                listOf(
                    profile.directNodeId,
                    profile.meshEntryId,
                    profile.meshRelayId,
                    profile.meshExitId,
                ).any { id -> id in revokedNodes }
            }
        ) return false
        val v8 = IsolatedNodes.firstVdsV8
        // A first-VDS v8 address is only accepted for profiles with protocols and no raw configuration.
        if (server.host in v8.values &&
            (server.configText.isNotBlank() || server.protocols.isEmpty())
        ) return false
        // Each profile resolves a host from its mesh entry id, or from its direct id when no entry
        // is set. With no host, the server must not use a mapped host; with one, it must equal the
        // server's host, and the profile must not set both ids.
        if (server.protocols.any { profile ->
                val host = v8[profile.meshEntryId ?: profile.directNodeId]
                if (host == null) {
                    server.host in v8.values
                } else {
                    host != server.host || (profile.meshEntryId != null && profile.directNodeId != null)
                }
            }) return false
        return true
    }

    fun allows(host: String): Boolean = allowsTransport(host)

    fun allowsTransport(host: String): Boolean {
        if (host in protectedAddresses || host in quarantinedAddresses) return false
        val parts = host.split('.')
        if (parts.size != 4) return false
        if (parts.any { it.isEmpty() || it.length > 3 || !it.all { c -> c in '0'..'9' } ||
                (it.length > 1 && it.startsWith('0')) }
        ) return false
        val numbers = parts.map { it.toIntOrNull() ?: return false }
        if (numbers.any { it !in 0..255 }) return false

        val first = numbers[0]
        val second = numbers[1]
        val third = numbers[2]
        val reserved = (first in setOf(0, 10, 127)) ||
            first >= 224 ||
            (first == 100 && second in 64..127) ||
            (first == 169 && second == 254) ||
            (first == 172 && second in 16..31) ||
            (first == 192 && second == 168) ||
            (first == 192 && second == 0 && third == 0) ||
            (first == 192 && second == 0 && third == 2) ||
            (first == 198 && second in 18..19) ||
            (first == 198 && second == 51 && third == 100)
        return !reserved
    }

    fun requireTransportAllowed(host: String) {
        require(allowsTransport(host)) { "В каталоге указан неподдерживаемый адрес ВЧС." }
    }

    fun requireAllowed(host: String) {
        require(allows(host)) { "В этой сборке разрешён только новый стенд Мелисса ВЧС 2.0." }
    }

    /**
     * Loopback hosts are accepted here although allowsTransport rejects 127/8, while public
     * addresses found among the mapped hosts are refused.
     */
    fun requireApiAllowed(host: String) {
        val v8 = IsolatedNodes.firstVdsV8.values
        require((allowsTransport(host) && host !in v8) || host == "127.0.0.1" ||
            host == "::1") { "Адрес API не принадлежит стенду Мелисса ВЧС 2.0." }
    }
}
