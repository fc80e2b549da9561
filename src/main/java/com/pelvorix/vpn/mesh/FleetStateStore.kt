/*
 * Caches a fleet snapshot of nodes, their pressure values and their hosts in private shared
 * preferences, and reads it back as per-host pressure and host-to-node maps. refreshAfterConnect
 * reads an endpoint description from the app assets and asks each candidate host for a snapshot in
 * turn. It stores the first snapshot that parse accepts. pressures and groups re-parse the stored
 * snapshot against the current epoch-second time on every call. Data older than 600 seconds drops
 * out, and any read or validation failure yields an empty map.
 */
package com.pelvorix.vpn.mesh

import android.content.Context
import android.os.SystemClock
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pelvorix.vpn.access.AccessClient
import com.pelvorix.vpn.access.AccessEndpoint
import com.pelvorix.vpn.access.ClientIdentityStore
import com.pelvorix.vpn.connection.DevelopmentServers
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

@Singleton
class FleetStateStore @Inject internal constructor(
    @ApplicationContext private val context: Context,
    private val gson: Gson,
    private val identities: ClientIdentityStore,
    private val api: AccessClient,
) {
    private val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val updates = Mutex()
    /**
     * Elapsed-realtime deadline in milliseconds; it is only read and written under the updates
     * mutex.
     */
    private var retryAt = 0L

    /**
     * A fresh install stores nothing, so the default "{}" fails the version check and gives an
     * empty map.
     */
    fun pressures(now: Long = System.currentTimeMillis() / 1000): Map<String, Double> = runCatching {
        parse(gson.fromJson(preferences.getString(KEY, "{}"), JsonObject::class.java), now)
    }.getOrDefault(emptyMap())

    fun groups(now: Long = System.currentTimeMillis() / 1000): Map<String, String> = runCatching {
        val document = gson.fromJson(preferences.getString(KEY, "{}"), JsonObject::class.java)
        val fresh = parse(document, now)
        // Stale nodes are still listed here, so the filter below keeps only hosts that parse
        // returned as fresh.
        val owners = document.getAsJsonArray("nodes").flatMap { node ->
            val item = node.asJsonObject
            val gateway = item.get("node").asString
            // An empty node name, or one over 100 characters, fails the whole call and returns an
            // empty map.
            require(gateway.length in 1..100)
            item.getAsJsonArray("hosts").map { it.asString to gateway }
        }
        owners.filter { it.first in fresh }.toMap()
    }.getOrDefault(emptyMap())

    suspend fun refreshAfterConnect() = updates.withLock {
        val now = SystemClock.elapsedRealtime()
        if (now < retryAt) return@withLock
        // The deadline is set before fetching, so a refresh that fails also waits the full
        // five-minute cooldown.
        retryAt = now + COOLDOWN_MS
        withContext(Dispatchers.IO) {
            val configured = context.assets.open("mesh-access.json").bufferedReader().use {
                JsonParser.parseReader(it).asJsonObject
            }
            val endpoint = gson.fromJson(configured, AccessEndpoint::class.java).validated()
            val key = identities.forEndpoint(endpoint.installationId, endpoint.id)
                .publicKey.toBase64()
            val token = identities.registrationToken(endpoint.installationId, endpoint.id)
            // The configured host comes first, followed by any apiHosts with duplicates removed;
            // more than four hosts throws to the caller.
            val hosts = (listOf(endpoint.host) + (configured.getAsJsonArray("apiHosts")
                ?.map { it.asString }
                ?: emptyList())).distinct()
            require(hosts.size in 1..4)
            // Hosts are tried in order until one returns a snapshot that passes validation.
            for (host in hosts) {
                val snapshot = try {
                    // A host that takes longer than six seconds yields null, and the loop moves on
                    // to the next host.
                    withTimeoutOrNull(6_000) {
                        api.fleetState(endpoint.copy(host = host).validated(), key, token)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                } ?: continue
                try {
                    // Validating before saving keeps the previous snapshot whenever every host
                    // fails.
                    parse(snapshot, System.currentTimeMillis() / 1000)
                    preferences.edit().putString(KEY, gson.toJson(snapshot)).apply()
                    return@withContext
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    continue
                }
            }
        }
    }

    companion object {
        private const val PREFS = "fleet_state"
        private const val KEY = "snapshot"
        private const val COOLDOWN_MS = 300_000L

        fun parse(snapshot: JsonObject, now: Long): Map<String, Double> {
            require(snapshot["version"]?.asInt == 1)
            // Both values are epoch seconds, so a generatedAt in the future also rejects the
            // snapshot.
            require(now - snapshot.get("generatedAt").asLong in 0L..600L)
            val nodes = snapshot.getAsJsonArray("nodes")
            require(nodes.size() <= 128)
            val result = linkedMapOf<String, Double>()
            nodes.map { it.asJsonObject }.forEach { node ->
                if (now - node.get("observedAt").asLong !in 0L..600L) return@forEach
                val pressure = node.get("pressure").asDouble
                require(pressure.isFinite() && pressure in 0.0..1.0)
                val hosts = node.getAsJsonArray("hosts")
                require(hosts.size() <= 32)
                hosts.map { it.asString }.forEach { host ->
                    DevelopmentServers.requireTransportAllowed(host)
                    // A host listed under two fresh nodes rejects the whole snapshot.
                    require(host !in result)
                    result[host] = pressure
                }
            }
            return result
        }
    }
}
