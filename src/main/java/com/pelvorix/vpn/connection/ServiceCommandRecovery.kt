package com.pelvorix.vpn.connection

/**
 * Clears the expected source for a first requested command that has no current source.
 */
object ServiceCommandRecovery {
    /**
     * Otherwise the previous expected source is kept unchanged, even when null.
     */
    fun expectedSource(
        previous: String?,
        firstCommand: Boolean,
        requested: Boolean,
        current: String?
    ): String? =
        if (firstCommand && requested && current == null) null else previous
}
