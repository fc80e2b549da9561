/*
 * Keeps the selection state current by seeding it from the physical networks present at start,
 * then forwarding default-network callbacks and the public on* events into PhysicalNetworkState,
 * calling changed after each update. A network counts as physical when it has internet and is not
 * a VPN, and its identity key comes from PhysicalNetworkIdentity. start may run once; close stops
 * all forwarding, makes current return null and cannot be undone.
 */
package com.pelvorix.vpn.connection

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper

/** Tracks physical networks and the default network and feeds them into the selection state. */
class PhysicalNetworkSnapshots(
    private val connectivity: ConnectivityManager,
    private val changed: () -> Unit = {},
) {
    private val state = PhysicalNetworkState()
    // Volatile so a close on one thread is seen by callbacks and current on another.
    @Volatile
    private var closed = false
    private var registered = false
    private val defaultCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            if (!closed) {
                state.defaultAvailable(network.networkHandle)
                changed()
            }
        }

        override fun onLost(network: Network) {
            if (!closed) {
                state.defaultLost(network.networkHandle)
                changed()
            }
        }
    }

    fun start() {
        check(!closed && !registered)
        // The ticket is taken before the callback is registered and handed back to state.seed
        // together with the snapshot.
        val ticket = state.seedTicket()
        connectivity.registerDefaultNetworkCallback(defaultCallback, Handler(Looper.getMainLooper()))
        // Set right after registering so a failure below lets close unregister the callback.
        registered = true
        try {
            // Networks lacking capabilities or link properties, or not physical, are left out of
            // the seed.
            val seeds = connectivity.allNetworks.mapNotNull { network ->
                val capabilities = connectivity.getNetworkCapabilities(network) ?: return@mapNotNull null
                if (!physical(capabilities)) return@mapNotNull null
                val properties = connectivity.getLinkProperties(network) ?: return@mapNotNull null
                PhysicalNetworkState.Seed(
                    network.networkHandle,
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
                    identity(network, properties),
                )
            }
            val activeHandle = connectivity.activeNetwork?.networkHandle
            state.seed(ticket, seeds, activeHandle)
            changed()
        } catch (error: Exception) {
            // Closing on failure unregisters the callback and blocks any later start; the error is
            // rethrown.
            close()
            throw error
        }
    }

    // Events from another callback enter here; each is dropped after close.
    fun onAvailable(network: Network) {
        if (closed) return
        state.available(network.networkHandle)
        changed()
    }

    fun onLost(network: Network) {
        if (closed) return
        state.lost(network.networkHandle)
        changed()
    }

    fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
        if (closed) return
        state.capabilities(
            network.networkHandle,
            physical(caps),
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
        )
        changed()
    }

    fun onLinkPropertiesChanged(network: Network, properties: LinkProperties) {
        if (closed) return
        state.properties(network.networkHandle, identity(network, properties))
        changed()
    }

    fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
        if (closed) return
        state.blocked(network.networkHandle, blocked)
        changed()
    }

    // After close this returns null even if the state still holds a selection.
    fun current(): PhysicalNetworkState.Selected? = state.current().takeUnless { closed }

    fun close() {
        closed = true
        // runCatching swallows an unregister failure so close always ends with registered cleared.
        if (registered) runCatching { connectivity.unregisterNetworkCallback(defaultCallback) }
        registered = false
    }

    companion object {
        fun physical(caps: NetworkCapabilities): Boolean =
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)

        /**
         * DNS servers without a host address are dropped; addresses and routes use their toString
         * form.
         */
        fun identity(network: Network, properties: LinkProperties): String =
            PhysicalNetworkIdentity.key(
                network.networkHandle,
                properties.interfaceName,
                properties.linkAddresses.map { it.toString() },
                properties.dnsServers.mapNotNull { it.hostAddress },
                properties.routes.map { it.toString() },
            )
    }
}
