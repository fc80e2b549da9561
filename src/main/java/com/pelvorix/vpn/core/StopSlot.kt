/*
 * Stops the slot at the given index and suspends until that slot's stop call returns.
 */
package com.pelvorix.vpn.core

internal suspend fun ProxyVpnService.stopSlot(slot: Int) {
  slots[slot].stop()
}
