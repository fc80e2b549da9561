/*
 * Provides a Compose button that asks the system to add this app's quick-settings tile, and
 * reports the outcome in an alert dialog. Pressing the button finds the hosting Activity, sends
 * the add request through StatusBarManager, and turns the asynchronous result code into a message
 * string. Two pieces of state drive the UI: one disables the button while a request is pending,
 * and the other holds the message the dialog shows. A separate helper reports whether the tile's
 * service component is left enabled in the package manager.
 */
package com.pelvorix.vpn.tile

import android.app.Activity
import android.app.StatusBarManager
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import com.pelvorix.vpn.R

@Composable
fun AddVpnTileButton() {
    val context = LocalContext.current
    // True only while an add request is pending; it just disables the button, and the dialog
    // depends on dialogMessage alone.
    var showDialog by remember { mutableStateOf(false) }
    var dialogMessage by remember { mutableStateOf<String?>(null) }

    // Keyed on context, so the click lambda is rebuilt only when the context changes; its state
    // writes go through the remembered delegates.
    val addTile = remember(context) {
        {
            // Without an Activity no request is sent, and the user gets instructions for adding
            // the tile by hand.
            val activity = context.activity()
            if (activity == null) {
                dialogMessage = context.getString(R.string.qs_tile_manual_help)
            } else {
                showDialog = true

                try {
                    // A missing service throws here, so the catch below re-enables the button and
                    // shows the failure message.
                    val statusBarManager = activity.getSystemService(StatusBarManager::class.java)
                        ?: throw IllegalArgumentException("Required value was null.")
                    val tileServiceComponent = ComponentName(
                        activity,
                        MelissaTileService::class.java
                    )
                    val icon = Icon.createWithResource(
                        context,
                        R.drawable.ic_melissa_qs_tile
                    )

                    // The callback runs on the Activity's main executor, so the Compose state it
                    // sets is written on the main thread.
                    statusBarManager.requestAddTileService(
                        tileServiceComponent,
                        context.getString(R.string.app_name),
                        icon,
                        ContextCompat.getMainExecutor(activity)
                    ) { result ->
                        showDialog = false
                        // For example, TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED maps to
                        // qs_tile_already_added, and any code not listed shows qs_tile_add_failed.
                        val messageRes = when (result) {
                            StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED -> {
                                R.string.qs_tile_added
                            }
                            StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED -> {
                                R.string.qs_tile_already_added
                            }
                            StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_NOT_ADDED -> {
                                R.string.qs_tile_not_added
                            }
                            else -> R.string.qs_tile_add_failed
                        }
                        dialogMessage = context.getString(messageRes)
                    }
                } catch (_: Exception) {
                    // Any exception from the lookup or the request re-enables the button and shows
                    // the generic failure text.
                    showDialog = false
                    dialogMessage = context.getString(R.string.qs_tile_add_failed)
                }
            }
        }
    }

    OutlinedButton(
        onClick = addTile,
        enabled = !showDialog,
        modifier = Modifier.fillMaxWidth()
    ) {
        Text(stringResource(R.string.qs_tile_add_button))
    }

    // The dialog stays up while a message is set, and both dismissing it and pressing OK clear the
    // message.
    dialogMessage?.let { message ->
        AlertDialog(
            onDismissRequest = { dialogMessage = null },
            title = { Text(stringResource(R.string.qs_tile_dialog_title)) },
            text = { Text(message) },
            confirmButton = {
                TextButton(onClick = { dialogMessage = null }) {
                    Text(stringResource(R.string.qs_tile_ok))
                }
            }
        )
    }
}

/** Whether the quick-settings tile is enabled in this installation. */
@Composable
fun rememberQuickTileState(): Boolean {
    val context = LocalContext.current
    // This is worked out once per context, so a later change to the component setting is not seen
    // until the context changes. Only an explicit COMPONENT_ENABLED_STATE_DISABLED counts as off,
    // so the default state reads as enabled.
    return remember(context) {
        context.packageManager.getComponentEnabledSetting(
            ComponentName(context, MelissaTileService::class.java),
        ) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
    }
}

/**
 * Walks down the ContextWrapper chain through each baseContext until it meets an Activity.
 */
private fun Context.activity(): Activity? {
    var current: Context = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        val base = current.baseContext
        // A wrapper that wraps itself would otherwise loop forever
        if (base == current) break
        current = base
    }
    // Reached when the chain ends at a non-wrapper or a self-wrapping context, which is returned
    // only if it is itself an Activity.
    return current as? Activity
}
