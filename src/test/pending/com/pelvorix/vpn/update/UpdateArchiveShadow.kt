package com.pelvorix.vpn.update

import android.app.ApplicationPackageManager
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.security.cert.X509Certificate
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowSigningInfo

/**
 * The device's package parser for downloaded APKs. Robolectric's parser reads an APK's package and
 * version, but collects no certificates on this host (its signature scheme v4 and v2 steps need
 * IncFS and Android's NIO buffers), so the signers come from the APK's v2 signing block.
 */
@Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
class UpdateArchiveShadow : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(path: String, flags: Int): PackageInfo? {
        val info = super.getPackageArchiveInfo(path, flags and PackageManager.GET_SIGNING_CERTIFICATES.inv()) ?: return null
        if (flags and PackageManager.GET_SIGNING_CERTIFICATES != 0) {
            @Suppress("UNCHECKED_CAST")
            val signers = Class.forName("android.util.apk.ApkSignatureSchemeV2Verifier")
                .getMethod("unsafeGetCertsWithoutVerification", String::class.java)
                .invoke(null, path) as Array<Array<X509Certificate>>
            info.signingInfo = signedBy(signers.map { it[0].encoded })
        }
        return info
    }

    companion object {
        fun signedBy(certificates: List<ByteArray>): SigningInfo = SigningInfo().also {
            Shadow.extract<ShadowSigningInfo>(it).setSignatures(certificates.map(::Signature).toTypedArray())
        }
    }
}
