/*
 * Lifecycle states of the VPN connection as published in its status.
 */
package com.pelvorix.vpn.core

enum class VpnState { DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING, ERROR }
