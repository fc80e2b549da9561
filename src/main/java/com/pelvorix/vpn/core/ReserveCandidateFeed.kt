/*
 * Keeps a list of reserve connection candidates with no repeated keys and hands them out page by
 * page, starting over from the beginning after the end. Appending a catalogue keeps only its
 * entries whose server profile is allowed and whose keys are new. It then moves the cursor to the
 * first new entry, so the next page begins with the fresh candidates.
 */
package com.pelvorix.vpn.core

import com.pelvorix.vpn.connection.ConnectionCandidate
import com.pelvorix.vpn.connection.DevelopmentServers
import com.pelvorix.vpn.connection.ReserveCandidates

internal class ReserveCandidateFeed(
    private val primary: ConnectionCandidate,
    initial: List<ConnectionCandidate>,
) {
    private var available = ReserveCandidates.all(primary, initial)
    private val keys = available.map { it.key }.toMutableSet()
    private var cursor = 0

    val candidatesByKey: Map<String, ConnectionCandidate>
        get() = available.associateBy { it.key }

    fun appendCatalogue(candidates: List<ConnectionCandidate>): Boolean {
        val next = ReserveCandidates.all(
            primary,
            candidates.filter { DevelopmentServers.allowsProfile(it.server) },
        ).filter { keys.add(it.key) }
        if (next.isEmpty()) return false
        cursor = available.size
        available = available + next
        return true
    }

    fun nextPage(): ReserveControlPayload.Page {
        // Wraps to the start once the cursor has passed every candidate.
        if (cursor >= available.size) cursor = 0
        return ReserveControlPayload.page(available, cursor).also { cursor = it.next }
    }
}
