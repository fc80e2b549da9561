/*
 * Holds a named icon with its x and y position as floats.
 */
package com.pelvorix.vpn.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

internal data class ActivityHint(
    val name: String,
    val icon: ImageVector,
    val x: Float,
    val y: Float,
)
