package com.pelvorix.vpn.testing

import android.net.Network
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

/**
 * Name lookup on a network, which Android does with InetAddress.getAllByNameOnNet, a method the
 * JVM lacks: here it resolves as the JVM does (the stand-in hosts file). Registered in
 * robolectric.properties.
 */
@Implements(Network::class)
class ShadowHostNetwork : ShadowNetwork() {
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}
