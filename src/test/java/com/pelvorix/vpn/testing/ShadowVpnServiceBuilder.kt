package com.pelvorix.vpn.testing

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The device's TUN for Robolectric, which has none (its establish() returns null): once the app
 * is prepared for VPN (ShadowVpnService.setPrepareResult left at null), establish() hands back a
 * descriptor that carries no packets (/dev/null). Registered in robolectric.properties.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @Implementation
    fun establish(): ParcelFileDescriptor? =
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) null
        else ParcelFileDescriptor.open(File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE)
}
