/*
 * Shrinks connection candidates and packs them into size-limited JSON pages for a reserve control
 * request. compact trims each candidate's server data. page walks a candidate list from a start
 * index, passing each entry through compact and Gson. start wraps a compacted primary, one page's
 * candidates and a count in a ReserveStartRequest. Callers page through a list by passing
 * Page.next back in as the next start.
 */
package com.pelvorix.vpn.core

import com.google.gson.Gson
import com.pelvorix.vpn.connection.ConnectionCandidate
import com.pelvorix.vpn.data.model.ProtocolConfig
import com.pelvorix.vpn.data.model.ServerConfig

/**
 * Builds the compact control payload.
 *
 * Both the per-entry and cumulative page limits are [MAX_CHARACTERS].
 * Payloads that do not fit alone are skipped.
 */
internal object ReserveControlPayload {
    const val MAX_CHARACTERS: Int = 98_304

    /**
     * next is the index to pass to the following page call, and json is the Gson array of
     * candidates.
     */
    data class Page(
        val candidates: List<ConnectionCandidate>,
        val next: Int,
        val json: String,
    )

    fun compact(candidate: ConnectionCandidate): ConnectionCandidate {
        /**
         * Mesh data comes from the candidate's own transport if it has a mesh entry or direct node
         * id, else from the first server protocol that has one; with neither, transport stays
         * unchanged.
         */
        val mesh = candidate.transport.takeIf {
            it.meshEntryId != null || it.directNodeId != null
        } ?: candidate.server.protocols.firstOrNull {
            it.meshEntryId != null || it.directNodeId != null
        }
        /**
         * This is an identity check, so when the transport already carries the mesh data no copy
         * is made.
         */
        val transport = if (mesh != null && mesh !== candidate.transport) {
            candidate.transport.copy(
                meshEntryId = mesh.meshEntryId,
                meshExitId = mesh.meshExitId,
                meshEntryName = mesh.meshEntryName,
                meshExitName = mesh.meshExitName,
                meshRelayId = mesh.meshRelayId,
                meshRelayName = mesh.meshRelayName,
                directNodeId = mesh.directNodeId,
                directNodeName = mesh.directNodeName,
            )
        } else {
            candidate.transport
        }
        return candidate.copy(
            // The protocol stored with the server keeps its first three fields
            // and its mesh fields but drops the optional fields in between;
            // only an AWG candidate without a JSON config keeps configText.
            server = candidate.server.copy(
                protocols = listOf(
                    transport.copy(
                        transport.component1(),
                        transport.component2(),
                        transport.component3(),
                        null, null, null, null, null, null, null,
                    ),
                ),
                configText = if (candidate.isAwg && candidate.transport.configJson == null) {
                    candidate.server.configText
                } else {
                    ""
                },
            ),
            transport = transport,
        )
    }

    fun page(candidates: List<ConnectionCandidate>, start: Int): Page {
        val gson = Gson()
        val page = ArrayList<ConnectionCandidate>()
        var next = start
        // Starts at 2 for the enclosing brackets and adds one comma for each later entry, matching
        // the compact array Gson writes.
        var length = 2
        // Stops after 32 candidates or at the list end; a start at or past the end gives an empty
        // page with json [] and next equal to start.
        while (next < candidates.size && page.size < 32) {
            val candidate = compact(candidates[next])
            val encoded = gson.toJson(candidate)
            // An entry too large even alone (over 98,302 characters) is skipped, but next still
            // advances past it.
            if (encoded.length + 2 <= MAX_CHARACTERS) {
                val separator = if (page.isEmpty()) 0 else 1
                // Breaking leaves next on the entry that did not fit, so the following page starts
                // with it; e.g. at length 98,000 an entry of 400 characters needs 98,401 and ends
                // the page.
                if (length + separator + encoded.length > MAX_CHARACTERS) {
                    break
                }
                page += candidate
                length += separator + encoded.length
            }
            next++
        }
        val json = gson.toJson(page)
        return Page(page, next, json)
    }

    fun start(
        primary: ConnectionCandidate,
        page: Page,
        count: Int,
    ): String {
        val json = Gson().toJson(
            ReserveStartRequest(
                compact(primary),
                page.candidates,
                count,
            ),
        )
        // The limit is twice MAX_CHARACTERS; a larger request throws IllegalArgumentException
        // instead of being returned.
        if (json.length > 196_608) {
            throw IllegalArgumentException("Слишком большой запрос управления")
        }
        return json
    }
}
