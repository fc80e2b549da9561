package com.pelvorix.vpn.update

/**
 * Signing certificate digests of an APK: the current signers and, when present, the signing
 * certificate rotation history.
 */
internal data class UpdateSignerIdentity(val current: Set<String>, val history: List<String>?)
