/*
 * Provides two stateless home-screen lambdas as plain Kotlin lambdas rather than
 * composableLambdaInstance wrappers. One renders the update section inside a column, and the other
 * a drag handle in a dimmed settingsMuted colour.
 */
package com.pelvorix.vpn.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import com.pelvorix.vpn.update.UpdateFeatures

@OptIn(ExperimentalMaterial3Api::class)
object ComposableSingletonsHomeScreenKt {
    internal val appUpdatesSection: @Composable ColumnScope.() -> Unit = {
        UpdateFeatures.Updates()
    }

    internal val settingsDragHandle: @Composable () -> Unit = {
        BottomSheetDefaults.DragHandle(color = settingsMuted.copy(alpha = 0.35f))
    }
}
