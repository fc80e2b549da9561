package com.pelvorix.vpn.ui.screens

/**
 * A title with its list of files.
 */
internal data class ComponentLicense(
    val title: String,
    val files: List<String>,
)
