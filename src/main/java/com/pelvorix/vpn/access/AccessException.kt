/*
 * Exception for access failures carrying a kind, a retry flag and a delay.
 */
package com.pelvorix.vpn.access

class AccessException(
    message: String,
    val retryable: Boolean = false,
    val kind: AccessFailureKind = AccessFailureKind.RESPONSE,
    val retryAfterMillis: Long = 0L,
) : Exception(message)
