package com.pelvorix.vpn.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import com.pelvorix.vpn.update.UpdateFeatures

@OptIn(ExperimentalMaterial3Api::class)
object ComposableSingletonsHomeScreenKt {
    /**
     * The ColumnScope receiver is ignored, and UpdateFeatures.Updates() is called without it.
     */
    internal val `lambda$_811897269`: @Composable ColumnScope.() -> Unit = composableLambdaInstance(
        -811897269, false,
        @Composable { _: ColumnScope ->
            UpdateFeatures.Updates()
        }
    ) as @Composable ColumnScope.() -> Unit

    internal val `lambda$887029512`: @Composable () -> Unit = composableLambdaInstance(
        887029512, false,
        @Composable {
            // The handle uses settingsMuted at 35% alpha, so it draws fainter than the plain muted
            // colour.
            BottomSheetDefaults.DragHandle(color = settingsMuted.copy(alpha = 0.35f))
        }
    ) as @Composable () -> Unit
}
