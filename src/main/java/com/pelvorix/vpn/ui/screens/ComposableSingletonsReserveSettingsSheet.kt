/*
 * Keeps the reserve settings bottom sheet's drag handle and done label as top-level composable
 * values, so each is built once and then shared.
 */
package com.pelvorix.vpn.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@OptIn(ExperimentalMaterial3Api::class)
internal val reserveSettingsDragHandle: @Composable () -> Unit = {
  BottomSheetDefaults.DragHandle(color = settingsMuted.copy(alpha = 0.35f))
}

internal val reserveSettingsDoneText: @Composable RowScope.() -> Unit = {
  Text(text = "Готово", color = settingsGold)
}
