package com.pelvorix.vpn.ui.screens

import androidx.compose.runtime.Composable

/**
 * onClick is never invoked by this composable.
 */
@Composable
fun SettingsPlanCard(onClick: () -> Unit) {
  // Renders no content.
}
