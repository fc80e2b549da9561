/*
 * Talks to the mesh coordination service: a GET fetches the node list, and a POST exchanges the
 * device public key for a session. Both run on the IO dispatcher and return a Result, so
 * transport, HTTP, JSON and validation errors are captured rather than thrown. Node lists pass
 * CoordinationValidator against the caller's clock, and sessions are checked for version and
 * expiry. The default client adds timeouts and a resolver that adds a fixed address for one host.
 */
package com.pelvorix.vpn.mesh

import com.google.gson.Gson
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal class CoordinationClient(
    private val baseUrl: String,
    private val http: OkHttpClient = defaultHttpClient(),
    private val gson: Gson = Gson(),
) {
    suspend fun fetchNodes(nowEpochSeconds: Long): Result<CoordinationNodeList> =
        withContext(Dispatchers.IO) {
            runCatching {
                // A non-HTTPS baseUrl fails the Result before any request is built.
                require(baseUrl.startsWith("https://")) {
                    "Coordination должен использовать HTTPS"
                }
                val request = Request.Builder()
                    .url("$baseUrl/v1/mesh/nodes")
                    .get()
                    .build()
                // use closes the response whether parsing succeeds or throws.
                http.newCall(request).execute().use { response ->
                    require(response.isSuccessful) {
                        "Coordination HTTP ${response.code}"
                    }
                    gson.fromJson(
                        response.body?.string().orEmpty(),
                        CoordinationNodeList::class.java,
                    ).also { CoordinationValidator.validate(it, nowEpochSeconds).getOrThrow() }
                }
            }
        }

    suspend fun requestSession(
        publicKey: String,
        nowEpochSeconds: Long,
    ): Result<MeshSessionResponse> = withContext(Dispatchers.IO) {
        runCatching {
            // Keys shorter than 32 characters fail before any network call.
            require(publicKey.length >= 32) { "Некорректный публичный ключ устройства" }
            val body = gson.toJson(mapOf("publicKey" to publicKey))
                .toRequestBody("application/json".toMediaType())
            val request = Request.Builder()
                .url("$baseUrl/v1/mesh/session")
                .post(body)
                .build()
            http.newCall(request).execute().use { response ->
                require(response.isSuccessful) { "Coordination HTTP ${response.code}" }
                gson.fromJson(
                    response.body?.string().orEmpty(),
                    MeshSessionResponse::class.java,
                ).also {
                    // Expiry is compared with the caller's epoch seconds: expiresAt 1000 with now
                    // 1000 is rejected, and 1001 passes.
                    require(it.version == 1 && it.expiresAt > nowEpochSeconds) {
                        "Некорректная или истёкшая Mesh-сессия"
                    }
                }
            }
        }
    }

    companion object {
        /**
         * connectTimeout bounds each connection attempt to 3 s, while callTimeout caps the whole
         * call, including reading the body, at 30 s.
         */
        fun defaultHttpClient() = OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .dns { hostname ->
                // The coordination host always also resolves to a fixed fallback address.
                if (hostname == "vpn.mesh-service.example") {
                    // A failed system lookup gives an empty list, so the host still resolves to
                    // the fallback address alone; distinct drops a duplicate if DNS already
                    // returned it.
                    val resolved = runCatching { Dns.SYSTEM.lookup(hostname) }
                        .getOrDefault(emptyList())
                    (resolved + InetAddress.getByName("203.0.113.10"))
                        .distinct()
                } else {
                    // Other hosts use system DNS unchanged, so their lookup errors reach the call.
                    Dns.SYSTEM.lookup(hostname)
                }
            }
            .build()
    }
}
