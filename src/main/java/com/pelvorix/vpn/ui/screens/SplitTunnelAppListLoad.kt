/*
 * Reloads the split-tunnel app list as a suspend function. It calls the previous state's reload
 * with a permission check for appListPermission, a policy loader over the store and a lambda
 * listing installed routing apps.
 */
package com.pelvorix.vpn.ui.screens

import android.content.Context
import com.pelvorix.vpn.routing.SplitTunnelStore
import kotlinx.coroutines.CoroutineScope

internal class SplitTunnelAppListLoad(
    private val previous: SplitTunnelAppListState,
    private val store: SplitTunnelStore,
    private val context: Context,
    private val appListPermission: String,
) : suspend (CoroutineScope) -> SplitTunnelAppListState {
    override suspend fun invoke(scope: CoroutineScope): SplitTunnelAppListState {
        // The installed-app lambda is passed unevaluated, so the list is only built when reload
        // calls it.
        return previous.reload(
            SplitTunnelPermissionBlockedCheck(context, appListPermission),
            SplitTunnelStoreLoad(store),
        ) { installedRoutingApps(context) }
    }
}
