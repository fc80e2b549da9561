/*
 * Carries the expected candidate, network and elapsed-time deadline for recovery.
 */
package com.pelvorix.vpn.core

data class WarmReserveRecoveryRequest(
    val expectedCandidate: String,
    val network: String,
    val deadlineElapsed: Long
)
