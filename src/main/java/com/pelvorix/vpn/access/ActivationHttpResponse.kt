/*
 * Turns an activation HTTP response into a JSON object or a typed exception, and raises the
 * compatibility-mode exception before any generic failure handling.
 */
package com.pelvorix.vpn.access

import com.google.gson.JsonObject
import okhttp3.Response

internal fun readActivationHttpResponse(response: Response): JsonObject {
    // Both 404 and 405 raise the plain compatibility exception without reading the body.
    if (response.code in setOf(404, 405)) throw ActivationCompatibilityRequired()
    if (response.code == 409) {
        // Only a body of exactly {"error":"guest_bootstrap_required"} means guest recovery. Any
        // other 409, an unreadable body included, falls through as a non-retryable failure.
        if (runCatching {
                val body = readActivationHttpResponseBody(response)
                body.keySet() == setOf("error") && body["error"].asString == "guest_bootstrap_required"
            }.getOrDefault(false)) {
            throw ActivationCompatibilityRequired(guest = true)
        }
    }
    if (!response.isSuccessful) {
        // Only 429 and 5xx are retryable, and only 429 asks the caller to wait 60 seconds: a 503
        // is retryable with zero delay, while a 403 is final.
        throw AccessException(
            when (response.code) {
                429 -> "Слишком частые запросы активации. Повторите через минуту."
                503 -> "Вход пока занят. Попробуйте другой сервер или повторите позже."
                else -> "Сервис не подтвердил доступ к подключению."
            },
            retryable = response.code == 429 || response.code >= 500,
            retryAfterMillis = if (response.code == 429) 60_000L else 0L,
        )
    }
    return readActivationHttpResponseBody(response)
}

private fun readActivationHttpResponseBody(response: Response): JsonObject {
    val body = requireNotNull(response.body)
    // An unknown length is reported as -1 and passes this check, so the same limit is also handed
    // to the stream reader.
    require(body.contentLength() <= ActivationResponse.LIMIT)
    return readCatalogueResponse(body.byteStream(), ActivationResponse.LIMIT)
}
