/*
 * Supplies two fixed composables for the mesh visuals: a small "Auto" label shaped for a RowScope
 * slot, and a server-switch icon. Each is wrapped once by composableLambdaInstance, so callers
 * reuse one instance.
 */
package com.pelvorix.vpn.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ComposableSingletonsMeshVisualsKt {
    internal val autoText: @Composable RowScope.() -> Unit = composableLambdaInstance(
        999175603, false,
        @Composable { _: RowScope ->
            Text("Авто", fontSize = 11.sp)
        }
    ) as @Composable RowScope.() -> Unit

    /**
     * contentDescription gives screen readers the text "Switch server". 27.dp overrides the Icon's
     * default size.
     */
    internal val switchServerIcon: @Composable () -> Unit = composableLambdaInstance(
        1378243323, false,
        @Composable {
            Icon(
                imageVector = Icons.Outlined.SwapHoriz,
                contentDescription = "Сменить сервер",
                modifier = Modifier.size(size = 27.dp)
            )
        }
    ) as @Composable () -> Unit
}
