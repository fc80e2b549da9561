package com.pelvorix.vpn.testing

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.os.Process
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import javax.net.SocketFactory
import libXray.LibXray
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * The device's TUN for Robolectric, which has none (its establish() returns null): once the app
 * is prepared for VPN (ShadowVpnService.setPrepareResult left at null), establish() hands back a
 * descriptor that carries no packets (/dev/null), and the app's own VPN network appears, as
 * Android brings it up; that network's sockets go into the VPN interface, that is to the running
 * Xray core's tun inbound (the stand-in takes them as SOCKS, LibXray.tun()). Addresses given as
 * text are parsed here, since the builder parses them with Android's
 * InetAddress.parseNumericAddress, which the JVM lacks. Registered in robolectric.properties.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder =
        builder.addDnsServer(InetAddress.getByName(address))

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        val context = RuntimeEnvironment.getApplication()
        if (VpnService.prepare(context) != null) return null
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (connectivity.allNetworks.none { it.netId == VPN_NET_ID }) {
            val network = ShadowNetwork.newInstance(VPN_NET_ID)
            shadowOf(connectivity).addNetwork(
                network,
                ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true,
                    NetworkInfo.State.CONNECTED,
                ),
            )
            shadowOf(connectivity).setNetworkCapabilities(
                network,
                NetworkCapabilities.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                    .setOwnerUid(Process.myUid())
                    .setAdministratorUids(intArrayOf(Process.myUid()))
                    .build(),
            )
            shadowOf(network).setSocketFactory(TunSocketFactory)
        }
        return ParcelFileDescriptor.open(File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE)
    }

    private companion object {
        const val VPN_NET_ID = 100
    }

    private object TunSocketFactory : SocketFactory() {
        override fun createSocket() = LibXray.tun()?.let { Socket(Proxy(Proxy.Type.SOCKS, it)) } ?: Socket()
        override fun createSocket(host: String, port: Int) = createSocket().apply { connect(InetSocketAddress(host, port)) }
        override fun createSocket(host: String, port: Int, localHost: InetAddress?, localPort: Int) = createSocket(host, port)
        override fun createSocket(host: InetAddress, port: Int) = createSocket().apply { connect(InetSocketAddress(host, port)) }
        override fun createSocket(host: InetAddress, port: Int, localHost: InetAddress?, localPort: Int) = createSocket(host, port)
    }
}
