package com.pelvorix.vpn.diagnostics

data class DiagnosticsDeviceInfo(
    val appVersion: String,
    val appVersionCode: Int,
    val androidSdk: Int,
    val manufacturer: DiagnosticsManufacturer? = null,
    val model: String? = null,
) {
    fun valid() = appVersion.length <= 40 &&
        Regex("""[0-9]+(?:\.[0-9]+){1,3}""").matches(appVersion) &&
        appVersionCode in 1..1_000_000_000 &&
        androidSdk in 21..100 &&
        (model == null || sanitizeModel(model) == model)

    companion object {
        // Returns null for over 48 characters or no letter, for example "12345".
        fun sanitizeModel(value: String?): String? =
            if (value == null || !Regex("""[A-Za-z0-9][A-Za-z0-9 ._()+-]{0,47}""").matches(value) ||
                value.none { it.isLetter() }
            ) null else value
    }
}
