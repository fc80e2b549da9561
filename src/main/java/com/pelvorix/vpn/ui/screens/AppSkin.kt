package com.pelvorix.vpn.ui.screens

/**
 * assets is nullable and ORIGINAL uses null, so readers must handle absence.
 */
enum class AppSkin(val title: String, val description: String, val assets: String?) {
    ORIGINAL("Основная тема", "Единый интерфейс Melissa Mesh", null);

    companion object {
        // Only one skin exists, so any stored value maps to it.
        fun fromStored(@Suppress("UNUSED_PARAMETER") value: String?): AppSkin = ORIGINAL
    }
}
