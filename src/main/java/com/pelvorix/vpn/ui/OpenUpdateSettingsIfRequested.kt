/*
 * Shows update settings when the activity asked for it, then resets the flag so this happens once.
 */
package com.pelvorix.vpn.ui

import androidx.compose.runtime.MutableState

private suspend fun openUpdateSettingsIfRequested(activity: MainActivity, showAppUpdates: MutableState<Boolean>) {
    if (!activity.openUpdateSettings) return
    showAppUpdates.value = true
    activity.openUpdateSettings = false
}
