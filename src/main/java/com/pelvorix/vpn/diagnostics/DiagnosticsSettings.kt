/*
 * Holds the user's diagnostics preference, consent state and consent version.
 */
package com.pelvorix.vpn.diagnostics

data class DiagnosticsSettings(
    val enabledPreference: Boolean = true,
    val consent: DiagnosticsConsent = DiagnosticsConsent.PENDING,
    val consentVersion: Int = DIAGNOSTICS_CONSENT_VERSION,
    val revision: Long = 0
) {
    /**
     * Collection needs the preference on, consent accepted and a stored consent version equal to
     * the current constant. A stored version older than the constant therefore disables
     * collection.
     */
    val collectionEnabled get() = enabledPreference && consent == DiagnosticsConsent.ACCEPTED && consentVersion == DIAGNOSTICS_CONSENT_VERSION
    val needsConsent get() = enabledPreference && consent == DiagnosticsConsent.PENDING
}
