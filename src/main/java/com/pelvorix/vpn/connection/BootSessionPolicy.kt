/*
 * Keeps a request unless both boot values are known and differ, so recorded 3 against current 4
 * gives false, while a null on either side keeps it.
 */
package com.pelvorix.vpn.connection

internal object BootSessionPolicy {
    fun requested(
        requested: Boolean,
        recordedBoot: Int?,
        currentBoot: Int?,
    ): Boolean =
        requested && (recordedBoot == null || currentBoot == null || recordedBoot == currentBoot)
}
