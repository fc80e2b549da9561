/*
 * Zero-argument function that asks permissionBlocked whether the given app-list permission is
 * blocked, using the bound context.
 */
package com.pelvorix.vpn.ui.screens

import android.content.Context

internal class SplitTunnelPermissionBlockedCheck(
    private val context: Context,
    private val appListPermission: String,
) : () -> Boolean {
    override fun invoke(): Boolean {
        return permissionBlocked(context, appListPermission)
    }
}
