/*
 * Maps a raw manufacturer string to a fixed set of brands, each with a lowercase wire name.
 */
package com.pelvorix.vpn.diagnostics

enum class DiagnosticsManufacturer(val wire: String) {
    ONEPLUS("oneplus"),
    OPPO("oppo"),
    SAMSUNG("samsung"),
    GOOGLE("google"),
    XIAOMI("xiaomi"),
    HONOR("honor"),
    HUAWEI("huawei"),
    SONY("sony"),
    MOTOROLA("motorola"),
    ASUS("asus"),
    REALME("realme"),
    NOKIA("nokia"),
    VIVO("vivo"),
    ZTE("zte"),
    OTHER("other"),
    UNKNOWN("unknown");

    companion object {
        /**
         * The input is trimmed and lowercased first, so " Samsung " gives SAMSUNG. Aliases such as
         * "redmi" fold into XIAOMI and "hmd global" into NOKIA. Blank or null input gives UNKNOWN,
         * and any other unmatched text gives OTHER.
         */
        fun fromBuild(value: String?): DiagnosticsManufacturer =
            when (val normalized = value?.trim()?.lowercase()) {
                null, "" -> UNKNOWN
                "oneplus", "one plus" -> ONEPLUS
                "xiaomi", "redmi", "poco" -> XIAOMI
                "nokia", "hmd", "hmd global" -> NOKIA
                else -> entries.firstOrNull { it.wire == normalized } ?: OTHER
            }
    }
}
