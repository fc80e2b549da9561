/*
 * An exception with no message, carrying a guest flag (false by default) and an optional fallback
 * host (null by default).
 */
package com.pelvorix.vpn.access

class ActivationCompatibilityRequired(
    val guest: Boolean = false,
    val fallbackHost: String? = null
) : Exception()
