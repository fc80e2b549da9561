/*
 * Keeps the support dialog's icon and close label as top-level composable values: a coins icon
 * sized to 28 dp and a close text in MeshGold.
 */
package com.pelvorix.vpn.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val supportDialogIcon: @Composable () -> Unit = {
  CoinsIcon(Modifier.size(28.dp))
}

internal val supportDialogCloseText: @Composable RowScope.() -> Unit = {
  Text("Закрыть", color = MeshGold)
}
