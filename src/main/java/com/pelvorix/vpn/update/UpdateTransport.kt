/*
 * Fetches an update manifest and its APK over HTTP, trying the canonical URL first and then any
 * mirror origins. check reads a small JSON manifest and validates it into a Release. download
 * streams the APK into a partial file, resuming with a Range request when bytes are already
 * present, and then verifies the SHA-256. Both go through request, which ties each blocking OkHttp
 * call to coroutine cancellation. download relies on the size and hash of the Release from check
 * to bound and verify the copy.
 */
package com.pelvorix.vpn.update

import com.google.gson.JsonParser
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * The default client follows no redirects and never retries on its own, so each source URL is
 * tried exactly as built.
 */
internal class UpdateTransport(
    private val manifestUrl: String,
    private val apkUrl: String,
    paid: Boolean,
    client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(4L, TimeUnit.SECONDS)
        .readTimeout(12L, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .build()
) {
    /**
     * Mirrors are used only when paid is true. Otherwise sources yields just the canonical URL.
     */
    private val mirrorOrigins = if (!paid) emptyList() else listOf("https://203.0.113.10:9443", "https://203.0.113.11")
    /**
     * The call timeouts cover the whole call: 6 s for the manifest, 15 min for the APK.
     */
    private val metadata = client.newBuilder().callTimeout(6L, TimeUnit.SECONDS).build()
    private val files = client.newBuilder().callTimeout(15L, TimeUnit.MINUTES).build()

    /**
     * Mirror URLs keep only the last path segment, so ".../app.apk" becomes
     * "<origin>/downloads/app.apk". The canonical URL always comes first.
     */
    private fun sources(canonical: String) = listOf(canonical) + mirrorOrigins.map { "$it/downloads/${canonical.substringAfterLast('/')}" }

    private suspend fun <T> request(client: OkHttpClient, url: String, offset: Long = 0L, read: suspend (Response) -> T): T = coroutineScope {
        // Identity encoding keeps body byte counts equal to file bytes. Range is sent only when
        // resuming.
        val request = Request.Builder().url(url).header("Accept-Encoding", "identity").apply { if (offset > 0) header("Range", "bytes=$offset-") }.build()
        val call = client.newCall(request)
        // UNDISPATCHED starts the watcher and suspends it in awaitCancellation before execute
        // blocks. When the scope is cancelled, it cancels the call, which unblocks execute.
        val abort = launch(Dispatchers.IO, start = CoroutineStart.UNDISPATCHED) {
            try {
                awaitCancellation()
            } catch (cancelled: Throwable) {
                call.cancel()
                throw cancelled
            }
        }
        try {
            call.execute().use { read(it) }
        } finally {
            // Without this, coroutineScope would wait forever on the watcher after a normal
            // return.
            abort.cancel()
        }
    }

    /**
     * The canonical release is returned whatever its version. A mirror release is returned only if
     * it is newer than installedCode.
     */
    suspend fun check(packageName: String, installedCode: Long): Release {
        var lastError: Exception? = null
        var pending: Release? = null
        sources(manifestUrl).forEachIndexed { index, url ->
            try {
                val release = request(metadata, url) { response ->
                    if (response.code != 200) throw IOException("Недоступный источник обновления: ${response.code}")
                    // Reading one byte past the limit reveals an oversized manifest: 16385 bytes
                    // fails the require.
                    val raw = requireNotNull(response.body).byteStream().readNBytes(16385)
                    require(raw.size <= 16384)
                    val json = JsonParser.parseString(String(raw, Charsets.UTF_8)).asJsonObject
                    // A failed require throws IllegalArgumentException, which is caught below so
                    // the next source is tried.
                    require(json["packageName"].asString == packageName && json["apkUrl"].asString == apkUrl)
                    Release(json["versionCode"].asLong, json["versionName"].asString, json["sha256"].asString, json["sizeBytes"].asLong).also {
                        require(
                            it.code > 0 &&
                                it.name.length in 1..40 &&
                                Regex("[a-f0-9]{64}").matches(it.sha256) &&
                                it.size in 1L..300_000_000L
                        )
                    }
                }
                if (index == 0 || release.code > installedCode) return release
                // Older mirror releases are kept, highest code wins. If canonical fails and
                // mirrors offer 5 and 6 with installed 7, check returns 6.
                if (pending == null || release.code > pending!!.code) pending = release
            } catch (failure: Exception) {
                if (failure is CancellationException) throw failure
                // An IOException from a call cancelled by request is rethrown here as
                // cancellation, not recorded.
                currentCoroutineContext().ensureActive()
                lastError = failure
            }
        }
        return pending ?: throw IOException("Сведения об обновлении пока недоступны", lastError)
    }

    suspend fun download(release: Release, partial: File, progress: (Long) -> Unit) = withTimeout(900_000L) {
        // Any leftover file is removed, so each download starts from zero bytes.
        if (partial.exists() && !partial.delete()) throw IOException("Не удалось очистить временный файл обновления")
        var lastError: Throwable? = null
        // Three rounds over all sources, with a 2 s pause between rounds, all inside the 900 s
        // limit.
        repeat(3) { attempt ->
            if (attempt > 0) delay(2000L)
            for (url in sources(apkUrl)) {
                currentCoroutineContext().ensureActive()
                // Each attempt resumes from whatever earlier sources wrote, so a mirror can
                // continue a canonical partial.
                val start = partial.length()
                try {
                    request(files, url, start) { response -> copyUpdate(response, release.size, start, partial, progress) }
                    if (!matchesUpdateHash(partial, release.sha256)) throw IOException("Контрольная сумма обновления не совпадает")
                    return@withTimeout
                } catch (failure: IOException) {
                    currentCoroutineContext().ensureActive()
                    // A full-size file that failed, for example on a hash mismatch, is deleted so
                    // the next try restarts. If the delete fails, the error is rethrown.
                    if (partial.length() >= release.size && !partial.delete()) throw failure
                    lastError = failure
                    continue
                }
            }
        }
        throw IOException("Не удалось скачать обновление", lastError)
    }

    private suspend fun copyUpdate(response: Response, size: Long, offset: Long, partial: File, progress: (Long) -> Unit) {
        val start = when (response.code) {
            200 -> 0L
            // A 206 is accepted only when resuming with an exact range: offset 100 and size 1000
            // need "bytes 100-999/1000".
            206 -> offset.takeIf { it != 0L && response.header("Content-Range") == "bytes $offset-${size - 1}/$size" } ?: throw IOException("Неверный диапазон обновления")
            else -> throw IOException("Недоступный источник обновления: ${response.code}")
        }
        val body = requireNotNull(response.body)
        val remainingLength = body.contentLength()
        // A length of -1 (unknown) is allowed. A known length must equal the remaining bytes.
        if (remainingLength >= 0 && remainingLength != size - start || response.header("Content-Encoding")?.equals("identity", true) == false)
            throw IOException("Неверный формат или размер обновления")
        var written = start
        body.byteStream().use { input ->
            FileOutputStream(partial, start > 0).use { output ->
                progress(written)
                val buffer = ByteArray(65536)
                while (true) {
                    currentCoroutineContext().ensureActive()
                    val count = input.read(buffer)
                    if (count < 0) break
                    written += count
                    // The check runs before writing, so the file never grows past size.
                    if (written > size) throw IOException("Превышен размер обновления")
                    output.write(buffer, 0, count)
                    progress(written)
                }
            }
        }
        if (written != size) throw IOException("Обновление загружено не полностью")
    }

    private suspend fun matchesUpdateHash(file: File, expected: String): Boolean {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                currentCoroutineContext().ensureActive()
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        // Lowercase hex, matching the format enforced in check.
        return digest.digest().joinToString("") { "%02x".format(it) } == expected
    }
}
