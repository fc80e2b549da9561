/*
 * Keeps composable lambdas as top-level values, created once, for the premium settings screen: a
 * back-arrow icon and a done label, both coloured with settingsGold.
 */
package com.pelvorix.vpn.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val premiumSettingsBackIcon: @Composable () -> Unit = {
  Icon(
      imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
      contentDescription = "Назад",
      tint = settingsGold,
    )
}

/**
 * The RowScope receiver lets this be passed as a button's content slot.
 */
internal val premiumSettingsDoneText: @Composable RowScope.() -> Unit = {
  Text(text = "Готово", color = settingsGold)
}
