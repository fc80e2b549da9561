/*
 * Requests a mesh session using the local public key, validates the response and turns it into a
 * prepared connection. The checks cover the entry name, the endpoint port, the host transport
 * rule, the entry key pinned per transport and the dynamic protocols. Any failed require or
 * exception inside mapCatching becomes a failed Result rather than propagating. The rendered
 * config and host feed both a single-server ServerConfig and the returned PreparedMeshConnection.
 */
package com.pelvorix.vpn.mesh

import com.pelvorix.vpn.connection.ConnectionCandidate
import com.pelvorix.vpn.connection.DevelopmentServers
import com.pelvorix.vpn.core.XrayConfiguration
import com.pelvorix.vpn.data.model.ProtocolConfig
import com.pelvorix.vpn.data.model.ProtocolType
import com.pelvorix.vpn.data.model.ServerConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MeshConnectionCoordinator internal constructor(
    private val client: CoordinationClient,
    private val keys: MeshSessionManager = MeshSessionManager(),
) {
    /**
     * Runs on the IO dispatcher and passes nowEpochSeconds through to the session request.
     */
    suspend fun prepare(nowEpochSeconds: Long): Result<PreparedMeshConnection> = withContext(Dispatchers.IO) {
        client.requestSession(keys.publicKey(), nowEpochSeconds).mapCatching { response ->
            require(response.entry == "fra-1") { "Неожиданный entry-узел" }
            val endpoint = response.entryEndpoint ?: "203.0.113.10:51820"
            // Splitting on the last colon keeps a host containing colons intact, so "h:51820"
            // gives host "h" and port 51820.
            val host = endpoint.substringBeforeLast(':')
            val port = endpoint.substringAfterLast(':').toIntOrNull()
            // A non-numeric port becomes null and fails this range check, so the later port!!
            // cannot throw.
            require(port in 1..65535) { "Некорректный порт Mesh" }
            DevelopmentServers.requireTransportAllowed(host)
            val defaultPublicKey = "zu4Km0rNTqEI+Mw5nQIZH1JJOWvV8vLbRQyWz935OV0="
            val defaultAwgPublicKey = "uwASe4UywoDGtHJ2I38MSSJHlbJA5U1BXgymCpXmilM="
            val entryPublicKey = response.entryPublicKey ?: defaultPublicKey
            // The entry key is pinned per transport.
            val expectedEntryPublicKey = if (response.transport == "amneziawg") {
                defaultAwgPublicKey
            } else {
                defaultPublicKey
            }
            // A missing key falls back to the non-AWG default, so an amneziawg response without a
            // key fails here.
            require(entryPublicKey == expectedEntryPublicKey) { "Неожиданный ключ entry-узла" }
            val config = keys.renderConfig(response, endpoint, entryPublicKey)
            val dynamicProtocols = response.protocols.orEmpty()
            require(dynamicProtocols.all {
                (it.type in setOf(ProtocolType.HYSTERIA2, ProtocolType.VLESS_XHTTP)) &&
                    it.enabled &&
                    it.port in 1..65535
            }) { "Некорректные транспорты Mesh" }
            // AmneziaWG always comes first, on the endpoint port, followed by the dynamic
            // transports.
            val protocols = listOf(
                ProtocolConfig(ProtocolType.AMNEZIAWG_3_1, port!!, true),
            ) + dynamicProtocols
            val server = ServerConfig(
                id = "mesh-fra-tyo",
                name = "Mesh",
                host = host,
                priority = 1,
                protocols = protocols,
                configText = config,
            )
            val candidates = ConnectionCandidate.from(listOf(server))
            // An exception from building an Xray outbound for a non-AWG candidate also yields a
            // failed Result.
            candidates.filterNot(ConnectionCandidate::isAwg).forEach {
                XrayConfiguration.outbound(it)
            }
            PreparedMeshConnection(config, host, response.expiresAt, server)
        }
    }
}
