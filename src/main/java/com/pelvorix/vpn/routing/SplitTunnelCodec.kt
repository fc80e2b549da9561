/*
 * Converts a split-tunnel policy to and from schema-1 JSON text, rejecting input that is
 * malformed, of another schema or holding invalid package names.
 */
package com.pelvorix.vpn.routing

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object SplitTunnelCodec {
    fun encode(policy: SplitTunnelPolicy): String {
        val json = JsonObject()
        json.addProperty("schema", 1)
        json.addProperty("mode", policy.mode.name)
        // Sorting gives the same output for equal sets, whatever their iteration order.
        val excluded = JsonArray().apply { policy.excludedApps.sorted().forEach(::add) }
        json.add("excludedApps", excluded)
        val included = JsonArray().apply { policy.includedApps.sorted().forEach(::add) }
        json.add("includedApps", included)
        json.addProperty("bypassLan", policy.bypassLan)
        json.addProperty("bypassRussia", false)
        return json.toString()
    }

    fun decode(text: String): SplitTunnelPolicy {
        val json = JsonParser.parseString(text).asJsonObject
        require(json.get("schema").asInt == 1)
        // An unknown mode name makes valueOf throw.
        val mode = AppRoutingMode.valueOf(json.get("mode").asString)
        return SplitTunnelPolicy(
            mode = mode,
            excludedApps = decodePackages(json, "excludedApps"),
            includedApps = decodePackages(json, "includedApps"),
            bypassLan = decodeFlag(json, "bypassLan")
        )
    }

    /**
     * Dotted names with at least two segments, each starting with a letter.
     */
    private val packageName = Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")

    private fun decodePackages(root: JsonObject, field: String): Set<String> {
        // A missing field or a non-array value throws instead of defaulting to empty.
        val packages = root.get(field).asJsonArray.map { element ->
            require(element.isJsonPrimitive && element.asJsonPrimitive.isString)
            element.asString.also {
                require(it.length <= 255 && packageName.matches(it))
            }
        }.toSet()
        // The limit counts names after toSet has merged duplicates.
        require(packages.size <= 10000)
        return packages
    }

    private fun decodeFlag(root: JsonObject, field: String): Boolean {
        // Only a JSON true or false is accepted, not strings or numbers.
        require(root.get(field).asJsonPrimitive.isBoolean)
        return root.get(field).asBoolean
    }
}
