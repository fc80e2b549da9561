/*
 * Turns a VpnStatus snapshot into what the quick-settings tile shows: a Tile state constant, a
 * subtitle string resource and the action a tap should take. The `when` checks are ordered and the
 * first match wins, so flags such as disconnectRequired or guardActive override the plain state.
 */
package com.pelvorix.vpn.tile

import android.service.quicksettings.Tile
import androidx.annotation.StringRes
import com.pelvorix.vpn.R
import com.pelvorix.vpn.core.VpnState
import com.pelvorix.vpn.core.VpnStatus

data class VpnTilePresentation(
    val state: Int,
    @param:StringRes val subtitle: Int,
    val action: VpnTileAction,
) {
    companion object {
        fun from(status: VpnStatus): VpnTilePresentation = when {
            // A required disconnect outranks every state except DISCONNECTING. For example,
            // disconnectRequired with state ERROR lands here (error subtitle, DISCONNECT) rather
            // than on the ERROR branch below (CONNECT).
            status.disconnectRequired && status.state != VpnState.DISCONNECTING -> {
                VpnTilePresentation(Tile.STATE_INACTIVE, R.string.qs_tile_error, VpnTileAction.DISCONNECT)
            }
            // While the guard is active, a DISCONNECTED or ERROR state still shows an active
            // "checking" tile, and a tap disconnects instead of reconnecting.
            status.guardActive && status.state in listOf(VpnState.DISCONNECTED, VpnState.ERROR) -> {
                VpnTilePresentation(Tile.STATE_ACTIVE, R.string.qs_tile_checking, VpnTileAction.DISCONNECT)
            }
            status.state == VpnState.CONNECTED -> {
                VpnTilePresentation(
                    Tile.STATE_ACTIVE,
                    if (status.internetReady) R.string.qs_tile_connected else R.string.qs_tile_checking,
                    VpnTileAction.DISCONNECT,
                )
            }
            status.state == VpnState.CONNECTING -> {
                VpnTilePresentation(Tile.STATE_ACTIVE, R.string.qs_tile_connecting, VpnTileAction.DISCONNECT)
            }
            status.state == VpnState.DISCONNECTING -> {
                // The tile is unavailable and a tap does nothing until disconnecting finishes.
                VpnTilePresentation(Tile.STATE_UNAVAILABLE, R.string.qs_tile_disconnecting, VpnTileAction.NONE)
            }
            status.state == VpnState.ERROR -> {
                VpnTilePresentation(Tile.STATE_INACTIVE, R.string.qs_tile_error, VpnTileAction.CONNECT)
            }
            else -> {
                // Covers DISCONNECTED and any state not matched above.
                VpnTilePresentation(Tile.STATE_INACTIVE, R.string.qs_tile_disconnected, VpnTileAction.CONNECT)
            }
        }
    }
}
