/*
 * Immutable snapshot of the access refresh's busy flag, progress message and error.
 */
package com.pelvorix.vpn.ui.screens

data class ClientAccessState(
    val busy: Boolean = false,
    val message: String? = null,
    val error: String? = null,
    val backgroundLoading: Boolean = false,
)
