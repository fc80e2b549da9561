/*
 * Runs a Quick Settings tile that mirrors the VPN status and toggles the connection. While the
 * tile is listening, one coroutine maps each status from the manager to a presentation and renders
 * only when that presentation changes. A tap takes a snapshot of the current status and picks an
 * action from it. Disconnect sends a command to the VPN service. Connect either sends a
 * fast-connect command, when VPN permission and the stored prompt flag allow it, or opens the app.
 * All coroutines share one main-thread scope, which is cancelled in onDestroy.
 */
package com.pelvorix.vpn.tile

import android.app.PendingIntent
import android.content.Intent
import android.graphics.drawable.Icon
import android.net.VpnService
import android.os.Build
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.pelvorix.vpn.R
import com.pelvorix.vpn.core.MelissaVpnService
import com.pelvorix.vpn.core.VpnConnectionManager
import com.pelvorix.vpn.core.VpnState
import com.pelvorix.vpn.data.repository.ServerRepository
import com.pelvorix.vpn.ui.connectionPromptKey
import dagger.hilt.android.AndroidEntryPoint
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Quick Settings tile driven by the same [VpnConnectionManager] status as the app UI.
 * Taps on a locked device only run after unlocking.
 */
@AndroidEntryPoint
class MelissaTileService : Hilt_MelissaTileService() {

    @Inject lateinit var manager: VpnConnectionManager
    @Inject lateinit var repository: ServerRepository

    /**
     * The SupervisorJob keeps a failing child from cancelling its siblings, and Main.immediate
     * keeps every qsTile update on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var listeningJob: Job? = null
    private var clickJob: Job? = null
    /**
     * Gates render, so the tile is only written between onStartListening and onStopListening.
     */
    private var listening = false

    override fun onStartListening() {
        super.onStartListening()
        listening = true
        // Cancels any earlier collector so that a repeated start call never leaves two collectors
        // rendering.
        listeningJob?.cancel()
        listeningJob = scope.launch {
            // distinctUntilChanged skips status updates that map to the same presentation, so the
            // tile is not redrawn needlessly.
            manager.status
                .map(VpnTilePresentation::from)
                .distinctUntilChanged()
                .collect(::render)
        }
    }

    override fun onStopListening() {
        listening = false
        listeningJob?.cancel()
        listeningJob = null
        super.onStopListening()
    }

    override fun onClick() {
        super.onClick()
        // On a locked device, unlockAndRun runs toggle only after the user unlocks.
        if (isLocked) unlockAndRun { toggle() } else toggle()
    }

    private fun toggle() {
        // Taps that arrive while an earlier toggle is still running are dropped, so one burst of
        // taps cannot send duplicate commands.
        if (clickJob?.isActive == true) return
        clickJob = scope.launch {
            try {
                when (VpnTilePresentation.from(manager.status.value).action) {
                    VpnTileAction.DISCONNECT -> sendCommand("com.pelvorix.vpn.DISCONNECT")
                    VpnTileAction.CONNECT -> {
                        // With no servers the app opens plainly. A direct connect needs both
                        // VpnService.prepare to return null, meaning permission is already
                        // granted, and the connectionPromptKey flag to be true.
                        if (!repository.hasServers()) {
                            openApplication(requestPermission = false)
                        } else if (VpnService.prepare(this@MelissaTileService) == null &&
                            getSharedPreferences(
                                "permission_prompts",
                                android.content.Context.MODE_PRIVATE,
                            ).getBoolean(connectionPromptKey, false)
                        ) {
                            // Shows CONNECTING at once rather than waiting for the service. The
                            // collector then overwrites it with the real status, and it is skipped
                            // if the tile is not listening.
                            render(VpnTilePresentation.from(
                                manager.status.value.copy(state = VpnState.CONNECTING)
                            ))
                            sendCommand("com.pelvorix.vpn.CONNECT")
                        } else {
                            // Opens the app with a one-time request token instead of connecting
                            // from the tile.
                            openApplication(requestPermission = true)
                        }
                    }
                    VpnTileAction.NONE -> Unit
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation ends the coroutine instead of showing the failure
                // toast.
                throw e
            } catch (_: Exception) {
                Toast.makeText(
                    this@MelissaTileService,
                    R.string.qs_tile_action_failed,
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    private fun sendCommand(action: String) {
        // Every command passes server_id -1L, and fast_connect is true only for the connect
        // action.
        ContextCompat.startForegroundService(
            this,
            Intent(this, MelissaVpnService::class.java)
                .setAction(action)
                .putExtra("server_id", -1L)
                .putExtra("fast_connect", action == "com.pelvorix.vpn.CONNECT"),
        )
    }

    private fun openApplication(requestPermission: Boolean) {
        val intent = if (requestPermission) TileConnectRequest.create(this) else TileConnectRequest.openApplication(this)
        // From API 34 the collapse call takes a PendingIntent. FLAG_UPDATE_CURRENT replaces the
        // extras held under this request code, so the newest token is delivered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val pendingIntent = PendingIntent.getActivity(
                this,
                1108,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            startActivityAndCollapse(pendingIntent)
        } else {
            @Suppress("DEPRECATION")
            startActivityAndCollapse(intent)
        }
    }

    private fun render(presentation: VpnTilePresentation) {
        if (!listening) return
        // qsTile can be null, and then nothing is rendered.
        val tile = qsTile ?: return
        val subtitle = getString(presentation.subtitle)
        tile.apply {
            label = getString(R.string.app_name)
            icon = Icon.createWithResource(this@MelissaTileService, R.drawable.ic_melissa_qs_tile)
            state = presentation.state
            // The accessibility text combines the app name with the subtitle.
            contentDescription = "${getString(R.string.app_name)}: $subtitle"
            this.subtitle = subtitle
            stateDescription = subtitle
            updateTile()
        }
    }

    override fun onDestroy() {
        listening = false
        // Cancels the listener and any running toggle. The scope cannot launch again after this.
        scope.cancel()
        super.onDestroy()
    }
}
