package com.pelvorix.vpn.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

// Deactivates the globe scene when the effect leaves the composition.
class GlobeSceneDisposable(
    private val globe: MutableState<WebsiteGlobeView?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Does nothing when no globe view was stored in the state.
        globe.value?.sceneActive = false
    }
}
