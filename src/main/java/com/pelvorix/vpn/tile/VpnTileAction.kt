/*
 * Lists the actions a tile tap can take.
 */
package com.pelvorix.vpn.tile

enum class VpnTileAction { CONNECT, DISCONNECT, NONE }
