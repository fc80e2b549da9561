/*
 * Gathers the update feature's entry points in one object. They recognise the open-updates intent,
 * schedule and refresh release checks, and build a label-and-click pair for Compose. A refresh
 * that finds a release schedules its prefetch. The composable control reads download and release
 * state as Compose state, and its click either tries an install or opens settings.
 */
package com.pelvorix.vpn.update

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch

object UpdateFeatures {
    fun opensUpdates(intent: Intent?): Boolean =
        intent?.action == "com.pelvorix.vpn.OPEN_UPDATES"

    fun scheduleUpdates(context: Context) = AppUpdates.schedule(context)

    suspend fun refreshUpdates(context: Context, foreground: () -> Boolean) {
        // A null result returns early, so no prefetch is scheduled when no release is found.
        val release = AppUpdates.check(context, scheduleInBackground = false) ?: return

        // The foreground flag is read only after the check finishes, so it reflects the state at
        // scheduling time.
        UpdateDownloads.schedulePrefetch(context, release, foreground = foreground())
    }

    @Composable
    fun updateControl(
        onSettings: () -> Unit
    ): Pair<String?, () -> Unit> {
        val context = LocalContext.current
        // Keyed on context, so initialization and the cache load run once per context, not on
        // every recomposition.
        remember(context) {
            UpdateDownloads.initialize(context)
            AppUpdates.cached(context)
        }

        val downloadState by UpdateDownloads.state.collectAsState()
        val update by AppUpdates.available.collectAsState()
        val preparing = remember { mutableStateOf(false) }
        val scope = rememberCoroutineScope()
        // The label is null while an install attempt runs.
        val action = if (preparing.value) {
            null
        } else {
            updateActionLabel(downloadState, update)
        }
        val openSettings: () -> Unit = {
            if (canInstallFromUpdateIcon(downloadState, update)) {
                preparing.value = true
                scope.launch {
                    try {
                        // When the install is not ready, settings open instead.
                        if (!UpdateDownloads.installReady(context)) onSettings()
                    } finally {
                        // Runs even if the install attempt throws or is cancelled, so the label
                        // comes back.
                        preparing.value = false
                    }
                }
            } else {
                onSettings()
            }
        }
        return action to openSettings
    }

    @Composable
    fun Updates() = UpdatePanel()

    @Composable
    fun UpdateSettings(onBack: () -> Unit) = UpdateSettingsScreen(onBack)
}
