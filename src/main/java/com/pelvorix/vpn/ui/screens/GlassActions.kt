package com.pelvorix.vpn.ui.screens

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

/**
 * Bridge exposed to a WebView: forwards page actions to [dispatch] on the main thread.
 */
class GlassActions(private val dispatch: (name: String, id: String) -> Unit) {
    private val main = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun action(name: String, id: String) {
        // Ignore oversized input coming from the page.
        if (name.length > 20 || id.length > 100) return
        // JavaScript bridge calls arrive off the main thread, so dispatch is posted to the main
        // looper.
        main.post { dispatch(name, id) }
    }
}
