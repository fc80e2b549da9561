/*
 * Shows the home screen as a bundled web page in a WebView. VPN status, the server list and the
 * access state are turned into a JSON payload and handed to the page's window.renderNative.
 * Actions from the page come back through a JavaScript bridge and go to the caller's callbacks.
 * The page is sent its first payload once index.html finishes loading, and a new one on each
 * recomposition after that. The guard state and the busy flag limit which actions take effect,
 * both in the flags sent to the page and again when an action arrives.
 */
package com.pelvorix.vpn.ui.screens

import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.google.gson.Gson
import com.pelvorix.vpn.connection.ConnectionCandidate
import com.pelvorix.vpn.core.VpnState
import com.pelvorix.vpn.core.VpnStatus
import com.pelvorix.vpn.data.model.ServerConfig
import java.io.ByteArrayInputStream

@Composable
fun GlassHomeScreen(
    status: VpnStatus,
    servers: List<ServerConfig>,
    selectedId: String?,
    automaticId: String?,
    administrator: Boolean,
    onMode: (Boolean) -> Unit,
    onSelect: (String?) -> Unit,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onSetup: () -> Unit,
    onSwitch: () -> Unit,
    accessState: ClientAccessState,
    onRefresh: () -> Unit,
    onCancelRefresh: () -> Unit,
    assetDirectory: String = "glass",
    onSettings: () -> Unit = {}
) {
    // The guard counts as active during CONNECTING, CONNECTED or DISCONNECTING even when
    // status.guardActive is false, and this locks server selection.
    val guardActive = status.guardActive || status.state in listOf(VpnState.CONNECTING, VpnState.CONNECTED, VpnState.DISCONNECTING)
    val context: Context = LocalContext.current
    var showMelissaWebsite by remember { mutableStateOf(false) }
    if (showMelissaWebsite) MelissaWebsiteDialog(context, assetDirectory) { showMelissaWebsite = false }
    // A server counts as ready only if ConnectionCandidate.from gives at least one candidate for
    // it alone.
    val readyServers = servers.filter { ConnectionCandidate.from(listOf(it)).isNotEmpty() }
    // When the guard is active, this is the server in use. Otherwise it is the explicit choice,
    // then the automatic id if that server is ready, then the first ready server. For example,
    // with no selection, automatic "b" not ready and ready servers [a, c], the result is "a".
    val effectiveSelectedId = when {
        guardActive -> status.serverId
        selectedId != null -> selectedId
        else -> automaticId?.takeIf { id -> readyServers.any { it.id == id } } ?: readyServers.firstOrNull()?.id
    }
    // Switching and refreshing are blocked while the guard is active, unless the state is
    // CONNECTED with internet ready. CONNECTING, for example, blocks them.
    val stableNavigation = !guardActive || (status.state == VpnState.CONNECTED && status.internetReady)
    // The payload is rebuilt on every recomposition, and the page script reads these keys by name.
    val payload = Gson().toJson(
        mapOf(
            "appVersion" to "1.4.25",
            "state" to status.state.name,
            "handshake" to status.internetReady,
            "active" to guardActive,
            "checkingConnection" to status.checkingConnection,
            "available" to readyServers.isNotEmpty(),
            "serverId" to status.serverId,
            "serverName" to status.serverName,
            "error" to status.error,
            "protocolLabel" to status.protocolLabel(),
            "selected" to selectedId,
            "effective" to effectiveSelectedId,
            "canSwitch" to (readyServers.size > 1 && !accessState.busy && stableNavigation),
            "canRefresh" to (!accessState.busy && stableNavigation),
            "busy" to accessState.busy,
            "message" to accessState.message,
            "accessError" to accessState.error,
            "admin" to administrator,
            "adminTools" to false,
            "connectedSince" to status.connectedSince,
            "received" to status.received,
            "sent" to status.sent,
            "servers" to servers.map { mapOf("id" to it.id, "name" to it.name, "host" to it.host, "ready" to readyServers.any { ready -> ready.id == it.id }) }
        )
    )
    // onPageFinished is captured once in the factory, so it reads this holder to get the newest
    // payload and not the first one.
    val latestPayload by rememberUpdatedState(payload)
    // The bridge object is built once, so it calls this holder's current lambda, which sees
    // current guard and busy values. Conditions are checked again here, and unknown action strings
    // are ignored.
    val command = rememberUpdatedState { action: String, server: String ->
        when (action) {
            "select" -> if (!guardActive) {
                // An empty id clears the selection so the automatic choice applies again. Ids that
                // are unknown or not ready are dropped.
                if (server.isEmpty()) onSelect(null)
                else if (readyServers.any { it.id == server }) onSelect(server)
            }
            "connect" -> if (!guardActive && !accessState.busy && readyServers.isNotEmpty()) onConnect()
            "disconnect" -> if (guardActive && status.state != VpnState.DISCONNECTING) onDisconnect()
            "setup" -> if (!guardActive && !accessState.busy) onSetup()
            "switch" -> if (stableNavigation && readyServers.size > 1 && !accessState.busy) onSwitch()
            "refresh" -> if (stableNavigation && !accessState.busy) onRefresh()
            "cancel" -> onCancelRefresh()
            "admin" -> onMode(true)
            "client" -> onMode(false)
            "website" -> showMelissaWebsite = true
            "settings" -> onSettings()
        }
    }
    // web is kept so the view can be torn down on dispose. ready stops update pushes until the
    // page has loaded.
    var web by remember { mutableStateOf<WebView?>(null) }
    var ready by remember { mutableStateOf(false) }
    // Back is only handled in admin mode, where it returns to client mode.
    BackHandler(enabled = administrator) { onMode(false) }
    AndroidView(
        factory = { created ->
            WebView(created).apply {
                web = this
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                setBackgroundColor(Color.rgb(23, 30, 23))
                // JavaScript is needed for the bridge and for renderNative. File, content and
                // network loading are turned off, so page content comes from
                // shouldInterceptRequest.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                settings.blockNetworkLoads = true
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                // The bridge appears to page script as window.Melissa.
                addJavascriptInterface(GlassActions { action, server -> command.value(action, server) }, "Melissa")
                webViewClient = object : WebViewClient() {
                    // Serves only the whitelisted bundled assets of the chosen directory; everything else gets 403.
                    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                        val url = request.url
                        // The leading slash is removed, so "/app.js" becomes "app.js". Nested
                        // paths such as "img/x.png" never match the sets.
                        val path = url.path?.removePrefix("/").orEmpty()
                        // Any directory name other than "night" or "sever" falls back to the
                        // default set.
                        val allowed = when (assetDirectory) {
                            "night" -> setOf("index.html", "night-protocol-v3.css", "native.js", "orbital-earth.js", "network-topology.js", "melissa-icon.png", "native.css")
                            "sever" -> setOf("index.html", "console.css", "native.js", "emblem.png", "native.css")
                            else -> setOf("index.html", "app.js", "app.css", "glass-jelly.css", "jelly-motion.css", "jelly-motion.js", "living-edges.css", "living-edges.js", "melissa-icon.png")
                        }
                        if (url.scheme == "https" && url.host == "appassets.androidplatform.net" && path in allowed) {
                            // Any extension other than html, css or js is served as image/png.
                            val type = when (path.substringAfterLast('.')) {
                                "html" -> "text/html"
                                "css" -> "text/css"
                                "js" -> "text/javascript"
                                else -> "image/png"
                            }
                            // If a listed name is missing from the app's assets, AssetManager.open
                            // throws.
                            return WebResourceResponse(type, "UTF-8", created.assets.open("$assetDirectory/$path"))
                        }
                        // Every rejected request gets an empty body with status 403.
                        return WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", emptyMap(), ByteArrayInputStream(ByteArray(0)))
                    }
                    // Returning true cancels every navigation, so the WebView stays on index.html.
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = true
                    override fun onPageFinished(view: WebView, url: String) {
                        // Only the exact index URL marks the page ready. The first render happens
                        // here because update can run before the page has loaded.
                        if (url == "https://appassets.androidplatform.net/index.html") {
                            ready = true
                            view.evaluateJavascript("window.renderNative($latestPayload)", null)
                        }
                    }
                }
                loadUrl("https://appassets.androidplatform.net/index.html")
            }
        },
        update = { if (ready) it.evaluateJavascript("window.renderNative($payload)", null) },
        modifier = Modifier.fillMaxSize()
    )
    // The Unit key makes this run once per composition lifetime. On dispose it removes the bridge,
    // stops loading, destroys the view and clears the reference.
    DisposableEffect(Unit) {
        onDispose {
            web?.removeJavascriptInterface("Melissa")
            web?.stopLoading()
            web?.destroy()
            web = null
        }
    }
}
