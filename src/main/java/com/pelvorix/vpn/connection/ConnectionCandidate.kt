package com.pelvorix.vpn.connection

import com.pelvorix.vpn.data.model.ProtocolConfig
import com.pelvorix.vpn.data.model.ProtocolType
import com.pelvorix.vpn.data.model.ServerConfig
import java.security.MessageDigest
import kotlin.text.Charsets

/**
 * One concrete thing the app can try to bring the tunnel up with: a specific server reached over a
 * specific transport. A [ServerConfig] can offer several protocols, so one server can yield several
 * candidates.
 */
data class ConnectionCandidate(
    val server: ServerConfig,
    val transport: ProtocolConfig,
    /** Route tier of this attempt; 0 by default. */
    val routeTier: Int = 0,
) {
    /**
     * Identity used to de-duplicate candidates: server id and host, transport type and port, and the
     * first 8 bytes of the SHA-256 of the transport config in hex (or "default" without a config).
     * Computed once and cached.
     */
    @Transient
    private var cachedKey: String? = null
    /**
     * routeTier is not part of the key, so tier variants of one transport count as the same
     * candidate. Format example: "s1/host/ANYTLS/443/" plus 16 hex chars.
     */
    val key: String
        get() {
            // copy() does not carry this field, which is why withRouteTier passes it along
            // explicitly.
            cachedKey?.let { return it }
            val fingerprint = transport.configJson?.let { json ->
                val digest = MessageDigest.getInstance("SHA-256").digest(json.toByteArray(Charsets.UTF_8))
                // Two hex chars for each of the first 8 digest bytes.
                val chars = CharArray(16)
                for (i in 0 until 8) {
                    val b = digest[i].toInt()
                    // Masking with 0xff drops the sign extension before the high nibble is taken.
                    // For example, byte -1 gives "ff".
                    chars[i * 2] = "0123456789abcdef"[(b and 0xff) ushr 4]
                    chars[i * 2 + 1] = "0123456789abcdef"[b and 0xf]
                }
                String(chars)
            } ?: "default"
            return "${server.id}/${server.host}/${transport.type}/${transport.port}/$fingerprint".also {
                cachedKey = it
            }
        }

    /** Whether this attempt uses the AmneziaWG transport. */
    val isAwg: Boolean
        get() = transport.type == ProtocolType.AMNEZIAWG_3_1

    /** Whether this attempt runs a TCP-framed transport (VLESS+XHTTP, AnyTLS, Mieru). */
    val isTcp: Boolean get() = transport.type in tcpTypes

    /** Same attempt with another route tier; the cached key is carried over. */
    fun withRouteTier(tier: Int): ConnectionCandidate =
        if (tier == routeTier) this else copy(routeTier = tier).also { it.cachedKey = cachedKey }

    companion object {
        /** Transports whose sessions are framed over TCP. */
        private val tcpTypes: Set<ProtocolType> = setOf(
            ProtocolType.VLESS_XHTTP, ProtocolType.ANYTLS, ProtocolType.MIERU,
        )

        /**
         * from() never offers a protocol entry whose type is outside this set, even when it is
         * enabled.
         */
        private val supported = setOf(
            ProtocolType.HYSTERIA2,
            ProtocolType.VLESS_XHTTP,
            ProtocolType.ANYTLS,
            ProtocolType.MIERU,
            ProtocolType.AMNEZIAWG_3_1,
        )

        /**
         * One enabled, configured TCP-framed candidate per host. The first one found is kept, unless a
         * later VLESS+XHTTP transport replaces a non-XHTTP one.
         */
        fun tcpProbes(servers: List<ServerConfig>): List<ConnectionCandidate> {
            // Insertion order keeps hosts in first-seen order, and replacing a value keeps that
            // host's position.
            val byHost = LinkedHashMap<String, ConnectionCandidate>()
            servers.filter(DevelopmentServers::allowsProfile).forEach { server ->
                server.protocols.forEach { protocol ->
                    if (!protocol.enabled || protocol.configJson.isNullOrBlank() || protocol.type !in tcpTypes) return@forEach
                    val incumbent = byHost[server.host]
                    // Skip unless this is a VLESS+XHTTP transport replacing a non-XHTTP one. The
                    // first XHTTP transport then wins per host whatever order the protocols come
                    // in.
                    if (incumbent != null && (protocol.type != ProtocolType.VLESS_XHTTP ||
                        incumbent.transport.type == ProtocolType.VLESS_XHTTP)) return@forEach
                    byHost[server.host] = ConnectionCandidate(server, protocol)
                }
            }
            return byHost.values.toList()
        }

        /** Every candidate the servers offer, de-duplicated by [key]. */
        fun from(servers: List<ServerConfig>): List<ConnectionCandidate> =
            servers.filter(DevelopmentServers::allowsProfile).flatMap { server ->
                val awg = if (server.configText.isNotBlank()) {
                    // This candidate comes from configText, not configJson, so its key ends in
                    // "default". The port falls back to 51820 when no AWG protocol entry is
                    // listed.
                    listOf(ConnectionCandidate(server, ProtocolConfig(
                        type = ProtocolType.AMNEZIAWG_3_1,
                        port = server.protocols.firstOrNull { it.type == ProtocolType.AMNEZIAWG_3_1 }?.port ?: 51820,
                        enabled = true,
                    )))
                } else {
                    emptyList()
                }

                // Only transports whose config was actually provided.
                val protocols = server.protocols
                    .filter { it.enabled && it.type in supported && !it.configJson.isNullOrBlank() }
                    .map { ConnectionCandidate(server, it) }

                // distinctBy keeps the first candidate per key, so earlier servers win when ids
                // and hosts repeat.
                awg + protocols
            }.distinctBy { it.key }
    }
}
