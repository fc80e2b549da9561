/*
 * Creates on demand, and then persists, key pairs and registration tokens in private shared
 * preferences, with each stored value encrypted by ProfileCipher. An existing entry is decrypted
 * and reused, and a missing one is generated and committed before it is returned. Endpoint entries
 * use "endpoint:" and "registration:" prefixes with the installation and endpoint ids. All methods
 * share the instance lock, so concurrent first calls cannot generate two different values for the
 * same entry.
 */
package com.pelvorix.vpn.access

import android.content.Context
import android.content.SharedPreferences
import com.pelvorix.vpn.storage.ProfileCipher
import dagger.hilt.android.qualifiers.ApplicationContext
import java.security.SecureRandom
import java.util.Base64
import javax.inject.Inject
import javax.inject.Singleton
import org.amnezia.awg.crypto.Key
import org.amnezia.awg.crypto.KeyPair

@Singleton
internal class ClientIdentityStore @Inject constructor(
    @ApplicationContext context: Context,
    private val cipher: ProfileCipher,
) {
    private val preferences: SharedPreferences = context.getSharedPreferences("access_identities", Context.MODE_PRIVATE)

    /**
     * Delegates to forInstallation, which takes the same lock again on this thread.
     */
    @Synchronized
    fun forEndpoint(installationId: String, endpointId: String): KeyPair =
        forInstallation("endpoint:$installationId:$endpointId")

    @Synchronized
    fun registrationToken(installationId: String, endpointId: String): String {
        val destination = "registration:$installationId:$endpointId"
        preferences.getString(destination, null)?.let { return cipher.decrypt(it) }
        // 32 random bytes become a 43-character URL-safe Base64 string without padding.
        val bytes = ByteArray(32).also(SecureRandom()::nextBytes)
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        // commit writes synchronously. If it reports failure, check throws, so a token that was
        // never stored is never handed out.
        check(preferences.edit().putString(destination, cipher.encrypt(token)).commit())
        return token
    }

    @Synchronized
    fun forInstallation(id: String): KeyPair {
        val encoded = preferences.getString(id, null)
        // Only the private key is stored, and KeyPair rebuilds the public key from it.
        if (encoded != null) return KeyPair(Key.fromBase64(cipher.decrypt(encoded)))

        val pair = KeyPair()
        check(preferences.edit().putString(id, cipher.encrypt(pair.privateKey.toBase64())).commit())
        return pair
    }
}
