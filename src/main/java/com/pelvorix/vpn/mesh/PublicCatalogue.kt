/*
 * Parses a JSON catalogue of public mesh nodes and accepts only an exact expected shape:
 * size-capped text, exact key sets, one fixed route template, fixed routing rules, and nodes
 * matching IsolatedNodes.hosts minus DevelopmentServers.revokedNodes. Any mismatch throws from
 * require or from a Gson accessor. Success returns a PublicCatalogueSnapshot. The keysExactly,
 * string, int and strings helpers give strict typing on each field.
 */
package com.pelvorix.vpn.mesh

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pelvorix.vpn.connection.DevelopmentServers

object PublicCatalogue {
    const val REVISION = 1
    const val DIRECT_TEMPLATE = "xhttp-direct-v1"
    fun parse(text: String): PublicCatalogueSnapshot {
        // The size is counted in UTF-8 bytes, not characters, with a limit of 65536 bytes.
        require(text.toByteArray(Charsets.UTF_8).size <= 64 * 1024)
        // keysExactly rejects both missing and extra keys.
        val root = JsonParser.parseString(text).asJsonObject; root.keysExactly("schema", "revision", "templates", "routing", "nodes")
        require(root.int("schema") == 1 && root.int("revision") == REVISION)
        val templates = root.getAsJsonArray("templates").map { element ->
            val item = element.asJsonObject; item.keysExactly("id", "protocol", "port", "network", "security", "mode")
            val template = PublicRouteTemplate(item.string("id"), item.string("protocol"), item.int("port"), item.string("network"), item.string("security"), item.string("mode"))
            // Each template must equal the one expected template field for field, through data
            // class equality.
            require(template == PublicRouteTemplate(DIRECT_TEMPLATE, "VLESS_XHTTP", 8447, "xhttp", "tls", "stream-up"))
            template
        }
        // An empty templates array fails here.
        require(templates.size == 1)
        val routing = root.getAsJsonObject("routing"); routing.keysExactly("maximumHops", "forbiddenAdjacentPairs")
        // Each pair is compared as a set, so order within a pair is ignored. The list must hold
        // exactly this one pair.
        require(routing.int("maximumHops") == 3 && routing.getAsJsonArray("forbiddenAdjacentPairs").map { pair -> pair.asJsonArray.map { it.asString }.toSet() } == listOf(setOf("tyo-1", "sin-1")))
        val nodes = root.getAsJsonArray("nodes").map { element ->
            val item = element.asJsonObject; item.keysExactly("id", "name", "provider", "longitude", "latitude", "aliases", "roles", "templates")
            val node = PublicCatalogueNode(item.string("id"), item.string("name"), item.string("provider"), item.get("longitude").asDouble, item.get("latitude").asDouble, item.strings("aliases"), item.strings("roles"), item.strings("templates"))
            require(node.id !in DevelopmentServers.revokedNodes && node.id in IsolatedNodes.hosts)
            require(node.name.length in 1..80 && node.name.none { it.code < 0x20 } && node.provider.matches(Regex("[a-z][a-z0-9-]{0,47}")))
            require(node.longitude.isFinite() && node.longitude in -180.0..180.0 && node.latitude.isFinite() && node.latitude in -90.0..90.0)
            // getValue cannot miss, because the id was already required to be a key of
            // IsolatedNodes.hosts.
            require(node.aliases.size in 1..8 && node.aliases.toSet() == IsolatedNodes.hosts.getValue(node.id))
            node.aliases.forEach { host -> DevelopmentServers.requireTransportAllowed(host) }
            // The size check catches duplicates that the set comparison hides. For example,
            // [entry, relay, exit, exit] has 4 elements and fails.
            require(node.roles.toSet() == setOf("entry", "relay", "exit") && node.roles.size == 3)
            require(node.templates == listOf(DIRECT_TEMPLATE))
            node
        }
        // Together with the distinct-id check, every non-revoked host appears exactly once.
        require(nodes.map { it.id }.toSet() == IsolatedNodes.hosts.keys - DevelopmentServers.revokedNodes)
        require(nodes.map { it.id }.distinct().size == nodes.size)
        // No alias may be repeated, either within one node or across nodes.
        require(nodes.flatMap { it.aliases }.distinct().size == nodes.sumOf { it.aliases.size })
        return PublicCatalogueSnapshot(REVISION, nodes, templates)
    }
    internal fun JsonObject.keysExactly(vararg keys: String) = require(keySet() == keys.toSet())
    /**
     * Requiring isString rejects numbers and booleans, which asString would otherwise turn into
     * text.
     */
    internal fun JsonObject.string(name: String) = get(name).asJsonPrimitive.also { require(it.isString) }.asString
    /**
     * The pattern allows 1 to 9 digits, so negatives, decimals, exponents and values above
     * 999999999 fail before asInt is called.
     */
    internal fun JsonObject.int(name: String): Int { val value = get(name).asJsonPrimitive; require(value.isNumber && value.asString.matches(Regex("[0-9]{1,9}"))); return value.asInt }
    private fun JsonObject.strings(name: String) = getAsJsonArray(name).map { require(it.asJsonPrimitive.isString); it.asString }
}
