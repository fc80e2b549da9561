/*
 * Checks that a catalogue transport can be turned into a working connection, and throws on any
 * mismatch. AmneziaWG 3.1 entries are parsed from their embedded config text, which must describe
 * exactly one peer matching the server. Every other type is checked by building an Xray outbound.
 * Certificate parsing is cached per validator instance.
 */
package com.pelvorix.vpn.mesh

import com.google.gson.JsonParser
import com.pelvorix.vpn.connection.ConnectionCandidate
import com.pelvorix.vpn.core.VpnConnectionManager
import com.pelvorix.vpn.core.XrayConfiguration
import com.pelvorix.vpn.data.model.ProtocolConfig
import com.pelvorix.vpn.data.model.ProtocolType
import com.pelvorix.vpn.data.model.ServerConfig
import java.net.Inet6Address

internal class CatalogueTransportValidation(
    private val parseCertificate: (String) -> Unit = XrayConfiguration::validateCertificate,
) {
    // Certificates that already passed parsing; the oldest entry is evicted after 64.
    private val parsedCertificates = LinkedHashSet<String>()

    fun check(profile: ServerConfig, transport: ProtocolConfig) {
        validateCatalogueTransport(ConnectionCandidate(profile, transport)) { certificate ->
            if (certificate !in parsedCertificates) {
                // A parse failure throws before the add, so failed certificates are never cached
                // and are parsed again on the next check.
                parseCertificate(certificate)
                if (parsedCertificates.size == 64) {
                    parsedCertificates.remove(parsedCertificates.first())
                }
                parsedCertificates.add(certificate)
            }
        }
    }
}

internal fun validateCatalogueTransport(
    candidate: ConnectionCandidate,
    parseCertificate: (String) -> Unit,
) {
    val transport = candidate.transport
    if (transport.type == ProtocolType.AMNEZIAWG_3_1) {
        val configJson = requireNotNull(transport.configJson)
        // Configs over 32768 characters fail with IllegalArgumentException before any JSON
        // parsing.
        require(configJson.length <= 32768)
        val configText = JsonParser.parseString(configJson).asJsonObject
            .get("configText").asString
        val config = VpnConnectionManager.parseProfile(configText)
        // The single peer's endpoint must equal the candidate's host and the transport's port, and
        // one allowed-IPs entry must be IPv6 with mask 0, that is ::/0.
        require(
            config.peers.size == 1 &&
                config.peers.single().endpoint.get().host == candidate.server.host &&
                config.peers.single().endpoint.get().port == transport.port &&
                config.peers.single().allowedIps.any { it.address is Inet6Address && it.mask == 0 }
        )
    } else {
        // The certificate callback is passed through so the outbound builder can use the caller's
        // parser, cached or not.
        XrayConfiguration.outbound(candidate, parseCertificate)
    }
}
