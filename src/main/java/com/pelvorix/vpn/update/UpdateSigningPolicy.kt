package com.pelvorix.vpn.update

/** Decides whether a candidate APK's signers may replace the installed APK's signers. */
internal object UpdateSigningPolicy {
    const val LEGACY_CERTIFICATE =
        "047161eb576b1ba23b278adbdcc250cc3d04cebfe4c8f07956458681db34d66a"
    const val RELEASE_CERTIFICATE =
        "8e4e9ae100cc028aacd1e7a0d17070c87d83a0238d7e1698a6b43299d714b60b"
    /**
     * Order matters: list equality requires legacy first, then release.
     */
    private val migration = listOf(LEGACY_CERTIFICATE, RELEASE_CERTIFICATE)
    /**
     * matches() needs the whole string, so only exactly 64 lowercase hex characters pass.
     */
    private val digest = Regex("[0-9a-f]{64}")

    fun accepts(installed: UpdateSignerIdentity, candidate: UpdateSignerIdentity): Boolean {
        fun valid(identity: UpdateSignerIdentity): Boolean {
            if (identity.current.isEmpty() || !identity.current.all(digest::matches)) return false
            val rotation = identity.history ?: return true
            // A present history must be non-empty and list each certificate once.
            return rotation.isNotEmpty() && rotation.all(digest::matches) &&
                rotation.distinct().size == rotation.size
        }

        // Malformed identities on either side are rejected before any comparison.
        if (!valid(installed) || !valid(candidate)) return false

        // Rotation is considered only when exactly one certificate signs each APK.
        if (installed.current.size == 1 && candidate.current.size == 1) {
            val installedSigner = installed.current.single()
            val candidateSigner = candidate.current.single()
            // A missing history counts as a lineage of just the current signer.
            val installedHistory = installed.history ?: listOf(installedSigner)
            val candidateHistory = candidate.history ?: listOf(candidateSigner)
            // The lineage has to end at the certificate that actually signs the APK.
            if (installedHistory.last() != installedSigner || candidateHistory.last() != candidateSigner) return false
            // Same signer: the lineage must stay the same.
            if (installedSigner == candidateSigner) return installedHistory == candidateHistory
            // The only accepted rotation: legacy signer to release signer with the exact migration lineage.
            return installedSigner == LEGACY_CERTIFICATE && candidateSigner == RELEASE_CERTIFICATE &&
                installedHistory == listOf(LEGACY_CERTIFICATE) && candidateHistory == migration
        }

        // Several signers: only the identical set without any rotation history.
        return installed.current == candidate.current &&
            installed.history == null && candidate.history == null
    }
}
