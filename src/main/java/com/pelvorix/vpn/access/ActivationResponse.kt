/*
 * Checks an activation answer against the catalogue snapshot and the request, then builds a server
 * profile with one VLESS XHTTP protocol for the granted node. The checks use require and
 * requireNotNull, so a mismatch throws instead of returning a partial profile. Node, template and
 * endpoint come from the catalogue, and only the grant's own fields are copied into the protocol's
 * JSON configuration.
 */
package com.pelvorix.vpn.access

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.pelvorix.vpn.data.model.ProtocolConfig
import com.pelvorix.vpn.data.model.ProtocolType
import com.pelvorix.vpn.data.model.ServerConfig
import com.pelvorix.vpn.mesh.MeshAccessCoordinator
import com.pelvorix.vpn.mesh.NodeAddresses
import com.pelvorix.vpn.mesh.PublicCatalogue
import com.pelvorix.vpn.mesh.PublicCatalogueSnapshot
import java.util.UUID

internal object ActivationResponse {
    /**
     * Byte cap shared with the HTTP reader for activation bodies.
     */
    const val LIMIT = 8192

    fun decode(
        answer: JsonObject,
        catalogue: PublicCatalogueSnapshot,
        publicKey: String,
        requestedNode: String? = null,
        previousGeneration: Long = 0,
    ): ActivatedDirectProfile = with(PublicCatalogue) {
        answer.keysExactly(
            "version",
            "catalogueRevision",
            "clientPublicKey",
            "nodeId",
            "templateId",
            "scope",
            "generation",
            "appliedGeneration",
            "grant",
        )
        // The answer must echo this request: format version 1, the same catalogue revision and
        // client public key, and the direct scope.
        require(answer.int("version") == 1 &&
            answer.int("catalogueRevision") == catalogue.revision &&
            answer.string("clientPublicKey") == publicKey &&
            answer.string("scope") == "direct"
        )
        val node = requireNotNull(catalogue.node(answer.string("nodeId")))
        // When a particular node was asked for, an answer naming another node is rejected.
        require(requestedNode == null || node.id == requestedNode)
        val template = requireNotNull(catalogue.template(answer.string("templateId")))
        // The template must be one the node offers, and the node must carry the entry role.
        require(template.id in node.templates && "entry" in node.roles)
        val generation = answer.positiveLong("generation")
        // The generation must already be applied and may not go backwards: with previousGeneration
        // 5, an answer of 5 passes and 4 fails.
        require(generation == answer.positiveLong("appliedGeneration") && generation >= previousGeneration)
        val grant = answer.getAsJsonObject("grant")!!
        grant.keysExactly("uuid", "host", "port", "serverName", "certificatePem", "path", "mode")
        val uuid = grant.string("uuid")
        // The round trip accepts only the canonical lowercase form, because UUID.toString prints
        // lowercase, so an uppercase uuid fails here.
        require(UUID.fromString(uuid).toString() == uuid)
        val endpoint = NodeAddresses.current(node.id, grant.string("host"))
        // The host must resolve to one of the node's catalogue aliases, and the port must match
        // the template rather than being chosen by the server.
        require(endpoint in node.aliases && grant.int("port") == template.port)
        require(grant.string("mode") == template.mode)
        val path = grant.string("path")
        // The path has to be 1 to 256 printable ASCII characters with no spaces, starting with a
        // slash.
        require(path.length in 1..256 && path.startsWith('/') && path.all { it.code in 33..126 })
        val certificatePem = grant.string("certificatePem")
        require(certificatePem.length in 100..6000)

        val protocol = ProtocolConfig(
            type = ProtocolType.VLESS_XHTTP,
            port = template.port,
            enabled = true,
            configJson = Gson().toJson(
                mapOf(
                    "uuid" to uuid,
                    "serverName" to grant.string("serverName"),
                    "certificatePem" to certificatePem,
                    "path" to grant.string("path"),
                    "mode" to template.mode,
                ),
            ),
            directNodeId = node.id,
            directNodeName = node.name,
        )
        // The empty id and the node's catalogue position used as priority are what the rest of the
        // profile pipeline receives.
        val config = ServerConfig(
            id = "",
            name = node.name,
            host = endpoint,
            priority = catalogue.nodes.indexOf(node),
            protocols = listOf(protocol),
        )
        MeshAccessCoordinator.validate(listOf(config), trustPinned = true)
        return ActivatedDirectProfile(profile = config, nodeId = node.id, generation = generation)
    }

    /**
     * Digits only, with no sign, leading zero or fraction, so "0", "01" and "1.0" all fail. The
     * value must also stay below 2^53, which keeps it exact as a JSON double.
     */
    private fun JsonObject.positiveLong(name: String): Long {
        val value = get(name).asJsonPrimitive
        require(value.isNumber && value.asString.matches(Regex("[1-9][0-9]{0,18}")))
        return value.asLong.also { require(it in 1L until (1L shl 53)) }
    }
}
