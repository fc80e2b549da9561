/*
 * Keeps the list of access endpoints the app may contact by merging a JSON list bundled in the app
 * assets with a cached directory and a list of verified servers stored in private
 * SharedPreferences. all() builds the merged view, replaceDirectory and rememberVerifiedServer
 * write the two stored lists, and updateMetadata checks an entry against all() before saving it
 * through rememberVerifiedServer. All four public methods are @Synchronized on this singleton, so
 * reads and writes of the two keys do not interleave.
 */
package com.pelvorix.vpn.access

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.pelvorix.vpn.connection.DevelopmentServers
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AccessEndpointStore @Inject constructor(
    @param:ApplicationContext private val context: Context,
    private val gson: Gson,
) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences("access_endpoints", Context.MODE_PRIVATE)

    @Synchronized
    fun all(): List<AccessEndpoint> {
        // The bundled asset is read and decoded on every call, so it goes through the same length,
        // count and validation checks as stored data.
        val bundledDirectory = decode(
            context.assets.open("bootstrap-servers.json").bufferedReader().use { it.readText() },
        )
        val cachedDirectory = preferences.getString(DIRECTORY_KEY, null)?.let(::decode)
        // Once a directory is cached, the bundled entries are kept only as discoveryOnly entries,
        // and the cached entries themselves are appended below.
        val directory = cachedDirectory
            ?.let { directory -> bundledDirectory.map { endpoint -> endpoint.copy(discoveryOnly = true) } }
            ?: bundledDirectory
        // With a cached directory, verified transport servers are kept only if the directory lists them.
        val verifiedServers = decode(preferences.getString(SERVERS_KEY, "[]").orEmpty())
            .filter { endpoint ->
                cachedDirectory == null ||
                    endpoint.discoveryOnly ||
                    cachedDirectory.any { it.id == endpoint.id }
            }

        // associateBy keeps the last entry for each lowercased host:apiPort key but keeps the
        // position where that key first appeared. Later lists therefore override earlier ones: if
        // bundled and cached entries share host H and port 443, only the cached entry remains.
        // Hosts without transport permission survive only as discoveryOnly directory hosts.
        return (directory + verifiedServers + cachedDirectory.orEmpty())
            .filter { endpoint ->
                DevelopmentServers.allowsTransport(endpoint.host) ||
                    endpoint.discoveryOnly && endpoint.host in DevelopmentServers.directoryHosts
            }
            .associateBy { "${it.host.lowercase()}:${it.apiPort}" }
            .values
            .toList()
    }

    @Synchronized
    fun replaceDirectory(directory: List<AccessEndpoint>) {
        // An empty directory is rejected, as is one with more than 64 entries.
        require(directory.size in 1..MAX_DIRECTORY_SERVERS)
        require(directory.map { it.id }.distinct().size == directory.size)
        directory.forEach { endpoint ->
            endpoint.validated()
            // Directory entries must be transport entries, because all() marks only the bundled
            // list as discoveryOnly.
            require(!endpoint.discoveryOnly)
            DevelopmentServers.requireTransportAllowed(endpoint.host)
        }
        // commit() writes synchronously and returns false on failure, and check turns that into an
        // IllegalStateException.
        check(preferences.edit().putString(DIRECTORY_KEY, gson.toJson(directory)).commit())
    }

    @Synchronized
    fun rememberVerifiedServer(endpoint: AccessEndpoint) {
        endpoint.validated()
        // Drops any stored entry with the same id or the same host (ignoring case) and port, so
        // re-verifying a server replaces it instead of duplicating it.
        val verified = decode(preferences.getString(SERVERS_KEY, "[]").orEmpty())
            .filterNot { existing ->
                existing.id == endpoint.id ||
                    existing.host.equals(endpoint.host, ignoreCase = true) && existing.apiPort == endpoint.apiPort
            }
        // The count is checked after removal, so at most 63 other entries plus the new one are
        // stored.
        require(verified.size < MAX_STORED_SERVERS)
        check(preferences.edit().putString(SERVERS_KEY, gson.toJson(verified + endpoint)).commit())
    }

    /**
     * The endpoint must already be known: from [all], or, while no directory is
     * cached, from the stored verified servers. The current entry must accept the
     * new metadata, which is then stored as a verified server.
     */
    @Synchronized
    fun updateMetadata(endpoint: AccessEndpoint) {
        // Calling all() here re-enters the same monitor, which is allowed because JVM locks are
        // reentrant. The raw verified list is consulted only while no directory key exists.
        val exactDirectoryEntry = all().firstOrNull { it.id == endpoint.id }
            ?: if (preferences.contains(DIRECTORY_KEY)) {
                null
            } else {
                decode(preferences.getString(SERVERS_KEY, "[]").orEmpty())
                    .firstOrNull { it.id == endpoint.id }
            }
        val current = exactDirectoryEntry
            ?: throw AccessException("Сервер отсутствует в доверенном списке.")

        // Throws IllegalArgumentException when the known entry rejects the new metadata, and
        // nothing is stored in that case.
        require(current.acceptsMetadata(endpoint))
        rememberVerifiedServer(endpoint)
    }

    private fun decode(json: String): List<AccessEndpoint> {
        // The length is checked before parsing, so oversized stored or bundled JSON fails before
        // Gson allocates anything.
        require(json.length <= MAX_DIRECTORY_JSON_LENGTH)
        // Each entry is replaced by the value returned from validated(), and an invalid entry
        // fails the whole list.
        return gson.fromJson(json, Array<AccessEndpoint>::class.java)
            .toList()
            .also { require(it.size <= MAX_DIRECTORY_SERVERS) }
            .map(AccessEndpoint::validated)
    }

    private companion object {
        const val SERVERS_KEY = "servers"
        const val DIRECTORY_KEY = "directory"
        /**
         * Stored verified servers and directory entries have separate caps.
         */
        const val MAX_STORED_SERVERS = 64
        const val MAX_DIRECTORY_SERVERS = 64
        const val MAX_DIRECTORY_JSON_LENGTH = 600_000
    }
}
