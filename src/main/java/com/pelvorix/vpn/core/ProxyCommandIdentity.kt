/*
 * Immutable key that pairs a proxy command's id and action with a generation; equality compares
 * all three.
 */
package com.pelvorix.vpn.core

internal data class ProxyCommandIdentity(
    val id: Int,
    val action: Int,
    val generation: Long,
)
