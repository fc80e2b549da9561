/*
 * Fetches a catalogue by trying publicRequest first and then each host of each source in order. It
 * returns the first non-null public result, or else whatever the first node call that does not
 * throw returns, null included. Cancellation and errors whose stopsCatalogueFallback is true end
 * the search at once, and other node failures are reported to onNodeFailure.
 */
package com.pelvorix.vpn.access

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

suspend fun <T> requestCatalogueSources(
    sources: List<List<String>>,
    publicRequest: suspend () -> T?,
    nodeRequest: suspend (String) -> T?,
    onNodeFailure: (String, Exception) -> Unit = { _, _ -> }
): T? {
    val orderedHosts = sources.flatten()
    // Requires at least one source, no empty source, one to four hosts in total and no host listed
    // twice.
    require(
        sources.isNotEmpty() &&
            sources.all { it.isNotEmpty() } &&
            orderedHosts.size in 1..4 &&
            orderedHosts.distinct().size == orderedHosts.size
    )
    // The public request is tried first; its error takes precedence over node errors.
    var lastError: Exception? = null
    try {
        publicRequest()?.let { return it }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        if (error is AccessException && error.stopsCatalogueFallback()) throw error
        lastError = error
    }
    var meshError: Exception? = null
    sources@ for (source in sources) {
        var sourceError = meshError
        for (host in source) {
            // Cancellation is checked before each host, so a cancelled caller stops even when
            // hosts fail without suspending.
            coroutineContext.ensureActive()
            try {
                return nodeRequest(host)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                sourceError = error
                if (error is AccessException && error.stopsCatalogueFallback()) throw error
                onNodeFailure(host, error)
                // I/O and non-response access errors try the next host; anything else moves to the next source.
                val terminal = error is AccessException && error.kind == AccessFailureKind.RESPONSE
                val endpointMaySucceed = error is IOException || (error is AccessException && !terminal)
                if (!endpointMaySucceed) {
                    meshError = sourceError
                    continue@sources
                }
            }
        }
        meshError = sourceError
    }
    // An error from the public request is thrown in preference to the last node error.
    throw lastError ?: meshError ?: AccessException("Каталог Mesh недоступен")
}
