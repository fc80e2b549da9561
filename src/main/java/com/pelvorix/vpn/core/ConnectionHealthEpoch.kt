package com.pelvorix.vpn.core

import com.pelvorix.vpn.data.model.ProtocolType

/**
 * Connection-health revision counter.
 *
 * The revision is increased whenever the physical health epoch, the server,
 * the protocol, the connection start time or the proof revision differs from
 * the previous observation.
 */
internal class ConnectionHealthEpoch {
    private var previous: Observation? = null
    private var revision = 0L

    /**
     * Synchronized so that the compare with previous and its replacement happen as one step.
     */
    @Synchronized
    fun observe(
        physicalHealthEpoch: Long,
        status: VpnStatus,
        proofRevision: Long = 0L
    ): Long {
        val observed = Observation(
            physical = physicalHealthEpoch,
            serverId = status.serverId,
            protocol = status.protocol,
            connectedSince = status.connectedSince,
            proofRevision = proofRevision
        )
        // The first observation only sets the baseline and never raises the revision. A repeat of
        // the same observation leaves it unchanged.
        if (previous != null && previous != observed) {
            // Stops at Long.MAX_VALUE instead of wrapping to a negative revision.
            if (revision < Long.MAX_VALUE) revision += 1L
        }
        previous = observed
        return revision
    }

    private data class Observation(
        val physical: Long,
        val serverId: String?,
        val protocol: ProtocolType,
        val connectedSince: Long,
        val proofRevision: Long
    )
}
