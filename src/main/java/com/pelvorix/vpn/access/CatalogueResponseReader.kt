/*
 * Reads a catalogue response from a byte stream under a byte cap, either as a loose JSON tree or
 * as a typed MeshCatalogueResponse. Both entry points go through readCatalogueValue, which wraps
 * the stream in a counting InputStream, decodes it as UTF-8 and hands the reader to a parse
 * function. The typed reader walks the top-level object by hand. It rejects repeated known keys
 * and malformed unavailable-node lists, and it requires the document to end after the object.
 * Finally it rewrites profiles and node hosts through NodeAddresses.
 */
package com.pelvorix.vpn.access

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.pelvorix.vpn.connection.DevelopmentServers
import com.pelvorix.vpn.data.model.ServerConfig
import com.pelvorix.vpn.mesh.IsolatedNodes
import com.pelvorix.vpn.mesh.MeshAccessCoordinator
import com.pelvorix.vpn.mesh.NodeAddresses
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.Reader

const val FULL_CATALOGUE_LIMIT = 192_000_000
const val LEGACY_FULL_CATALOGUE_LIMIT = 128_000_000

fun readCatalogueResponse(input: InputStream, limit: Int): JsonObject {
    return readCatalogueValue(input, limit) { JsonParser.parseReader(it).asJsonObject }
}

/**
 * onBytesRead receives the running byte total after each read that returned data, including the
 * read that passes the cap.
 */
fun readTypedCatalogueResponse(
    input: InputStream,
    limit: Int,
    gson: Gson,
    onBytesRead: (Long) -> Unit = {}
): MeshCatalogueResponse {
    return readCatalogueValue(input, limit, onBytesRead) { reader ->
        val jsonReader = JsonReader(reader)
        val keys = LinkedHashSet<String>()
        val supportedKeys = setOf(
            "version", "clientPublicKey", "guest", "profiles",
            "nodes", "unavailableNodes"
        )
        // Missing fields keep these defaults: version 0, guest false, and null for the rest.
        var version = 0
        var clientPublicKey: String? = null
        var guest = false
        var profiles: List<ServerConfig>? = null
        var nodes: List<MeshAccessCoordinator.Companion.CatalogueNode>? = null
        var unavailableNodes: List<String>? = null
        jsonReader.beginObject()
        while (jsonReader.hasNext()) {
            val key = jsonReader.nextName()
            // Only keys in supportedKeys are tracked, so a repeated known key fails the require,
            // while unknown keys may repeat and are skipped.
            if (key in supportedKeys) {
                require(keys.add(key))
            }
            when (key) {
                "version" -> version = jsonReader.nextInt()
                "clientPublicKey" -> clientPublicKey =
                    gson.fromJson<String>(jsonReader, String::class.java)
                "guest" -> guest = jsonReader.nextBoolean()
                "nodes" -> nodes = gson.fromJson(
                    jsonReader,
                    object : TypeToken<List<MeshAccessCoordinator.Companion.CatalogueNode>>() {}.type
                )
                "profiles" -> profiles = gson.fromJson(
                    jsonReader,
                    object : TypeToken<List<ServerConfig>>() {}.type
                )
                "unavailableNodes" -> {
                    // The value must be a JSON array, so null or any other token fails here.
                    require(jsonReader.peek() == JsonToken.BEGIN_ARRAY)
                    // This local nodes shadows the outer catalogue nodes variable; it is assigned
                    // to unavailableNodes before filling, so entries added below land in that
                    // result.
                    val nodes = mutableListOf<String>()
                    unavailableNodes = nodes
                    // The cap is the number of isolated hosts that are not revoked; with 3 such
                    // hosts a fourth entry fails the check inside the loop, and with none any
                    // entry fails.
                    val maxNodes =
                        (IsolatedNodes.hosts.keys - DevelopmentServers.revokedNodes).size
                    jsonReader.beginArray()
                    while (jsonReader.hasNext()) {
                        require(nodes.size < maxNodes)
                        require(jsonReader.peek() == JsonToken.STRING)
                        val host = jsonReader.nextString()
                        // A name starts with a lowercase letter followed by 1 to 47 lowercase
                        // letters, digits or hyphens, so it is 2 to 48 characters long, and it
                        // must not repeat.
                        require(host.matches(Regex("[a-z][a-z0-9-]{1,47}")) && host !in nodes)
                        nodes += host
                    }
                    jsonReader.endArray()
                }
                else -> jsonReader.skipValue()
            }
        }
        jsonReader.endObject()
        // Any content after the closing brace makes the response invalid.
        require(jsonReader.peek() == JsonToken.END_DOCUMENT)
        // Profiles and each node's hosts pass through NodeAddresses after parsing;
        // unavailableNodes and the scalar fields are kept as read.
        MeshCatalogueResponse(
            version,
            clientPublicKey,
            guest,
            profiles,
            nodes,
            unavailableNodes
        ).let { response ->
            response.copy(
                profiles = response.profiles?.map(NodeAddresses::profile),
                nodes = response.nodes?.map { node ->
                    node.copy(
                        hosts = node.hosts.map { NodeAddresses.current(node.id, it) }
                    )
                }
            )
        }
    }
}

private fun <T> readCatalogueValue(
    input: InputStream,
    limit: Int,
    onBytesRead: (Long) -> Unit = {},
    parse: (java.io.Reader) -> T
): T {
    // A zero or negative limit is rejected before any byte is read.
    require(limit > 0)
    var bytesRead = 0L
    val limited = object : InputStream() {
        // Counts only positive reads, so end of stream (-1 or 0) leaves the total unchanged; the
        // callback runs before the limit check, so it also sees the total that overflows.
        private fun account(count: Int): Int {
            if (count > 0) {
                bytesRead += count
                onBytesRead(bytesRead)
            }
            if (bytesRead > limit) {
                throw IOException("Слишком большой ответ каталога")
            }
            return count
        }

        override fun read(): Int {
            val value = input.read()
            account(if (value < 0) 0 else 1)
            return value
        }

        override fun read(buffer: ByteArray, offset: Int, byteCount: Int): Int {
            if (byteCount == 0) return 0
            // Allows one byte past the limit so an oversized response is detected.
            val allowed = minOf(byteCount.toLong(), limit - bytesRead + 1L).toInt()
            // With limit 10 and 8 bytes already read, a 100-byte request asks for at most 3; if
            // all 3 arrive, the total reaches 11 and account throws.
            return account(input.read(buffer, offset, allowed))
        }

        override fun close() = input.close()
    }
    // use closes the reader, and through close() the caller's input stream, once parse returns or
    // throws.
    return InputStreamReader(limited, Charsets.UTF_8).use(parse)
}
