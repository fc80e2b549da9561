/*
 * Loads the stored split-tunnel policy and applies it to a VpnService builder as allowed or
 * disallowed apps plus IPv4 routes.
 */
package com.pelvorix.vpn.routing

import android.content.Context
import android.content.pm.PackageManager
import android.net.IpPrefix
import android.net.VpnService
import android.os.Process

import java.net.InetAddress

class SplitTunnelRouting(private val context: Context) {
    fun snapshot(): SplitTunnelSnapshot = SplitTunnelSnapshot(SplitTunnelStore(context).load())

    fun apply(builder: VpnService.Builder, snapshot: SplitTunnelSnapshot = snapshot()) {
        val rules = snapshot.policy.applications(context.packageName, protectUnresolvedIncludes = true) { packageName ->
            try {
                // A package counts as installed only if it resolves and does not share this app's
                // uid.
                context.packageManager.getApplicationInfo(packageName, 0).uid != Process.myUid()
            } catch (_: PackageManager.NameNotFoundException) {
                false
            }
        }
        // Only one of the two lists is ever non-empty, since the builder does not accept both
        // allowed and disallowed apps.
        rules.included.forEach { packageName ->
            try {
                builder.addAllowedApplication(packageName)
            } catch (_: PackageManager.NameNotFoundException) {
                // A missing package is skipped unless it is this app, which throws an
                // IllegalStateException.
                check(packageName != context.packageName)
            }
        }
        rules.excluded.forEach { packageName ->
            try {
                builder.addDisallowedApplication(packageName)
            } catch (_: PackageManager.NameNotFoundException) {
                Unit
            }
        }
        // The full default route comes first, and the LAN blocks are then carved out of it.
        builder.addRoute("0.0.0.0", 0)
        snapshot.exclusions.forEach { block ->
            val bytes = ByteArray(4) { index -> ((block.address shr (24 - index * 8)) and 0xff).toByte() }
            builder.excludeRoute(IpPrefix(InetAddress.getByAddress(bytes), block.prefix))
        }
    }
}
