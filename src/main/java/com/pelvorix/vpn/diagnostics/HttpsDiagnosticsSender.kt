package com.pelvorix.vpn.diagnostics

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Posts one batch to ConnectionDiagnostics.ENDPOINT. A 2xx reply must carry a valid accepted
 * count; 408, 429, 5xx and unreadable replies are retried, other statuses drop the batch.
 */
internal class HttpsDiagnosticsSender(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10L, TimeUnit.SECONDS)
        .readTimeout(15L, TimeUnit.SECONDS)
        .callTimeout(30L, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build(),
) : DiagnosticsSender {
    override fun send(events: List<DiagnosticsEvent>, cancellation: DiagnosticsCancellation): DiagnosticsSendResult {
        val call = client.newCall(
            Request.Builder().url(ConnectionDiagnostics.ENDPOINT)
                .post(DiagnosticsJson.batch(events).toRequestBody("application/json".toMediaType()))
                .build()
        )
        cancellation.onCancel(call::cancel)
        call.execute().use { response ->
            return when (response.code) {
                in 200..299 -> {
                    // One byte over the 1 KiB limit is read so that acceptedCount rejects a longer body.
                    val body = response.body.byteStream().readNBytes(1025)
                    if (DiagnosticsJson.acceptedCount(body) != null) DiagnosticsSendResult.Accepted
                    else DiagnosticsSendResult.Retry()
                }
                408, 429, in 500..599 -> DiagnosticsSendResult.Retry(
                    // Retry-After in seconds; the engine clamps the hint.
                    response.header("Retry-After")?.toLongOrNull()?.coerceIn(0L, Long.MAX_VALUE / 1000)?.times(1000) ?: 0L
                )
                else -> DiagnosticsSendResult.Drop
            }
        }
    }
}
