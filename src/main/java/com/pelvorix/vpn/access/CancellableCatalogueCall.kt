/*
 * Bridges an OkHttp asynchronous call into a suspending function. The callback resumes the
 * coroutine once, with the transport IOException, the decode result or the exception decode threw.
 */
package com.pelvorix.vpn.access

import java.io.IOException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Enqueues the call, cancels it when the coroutine is cancelled and decodes the response
 * before closing it.
 */
internal suspend inline fun <T> Call.awaitCatalogue(crossinline decode: (Response) -> T): T =
    suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { cancel() }
        // Skips enqueueing when the coroutine was already cancelled before this point.
        if (continuation.isActive) {
            enqueue(object : Callback {
                override fun onFailure(call: Call, exception: IOException) {
                    continuation.resumeWithException(exception)
                }

                override fun onResponse(call: Call, response: Response) {
                    val result = runCatching {
                        response.use {
                            // Because use and runCatching are inline, this returns from onResponse
                            // itself, so a cancelled coroutine is not resumed, while use still
                            // closes the response.
                            if (!continuation.isActive) return
                            decode(it)
                        }
                    }
                    // The active check avoids resuming after a cancellation that raced with
                    // decoding.
                    if (continuation.isActive) continuation.resumeWith(result)
                }
            })
        }
    }
