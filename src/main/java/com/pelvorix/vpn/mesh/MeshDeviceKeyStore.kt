/*
 * Keeps one secret string encrypted at rest. An AES key in the Android Keystore encrypts it with
 * AES-GCM, and the ciphertext and IV go Base64-encoded into private shared preferences. Both save
 * and load get the key through secretKey, which creates it on first use, so either may be called
 * first. Loading before any save returns null.
 */
package com.pelvorix.vpn.mesh

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class MeshDeviceKeyStore(private val context: Context) {

    private val prefs = context.getSharedPreferences("mesh_device_identity", Context.MODE_PRIVATE)
    private val alias = "melissa_mesh_identity"

    fun savePrivateKey(value: String) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())

        // The cipher picks a fresh IV during init, and decryption needs that same IV, so it is
        // stored next to the ciphertext. apply writes to disk asynchronously.
        prefs.edit()
            .putString("iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .putString(
                "key",
                Base64.encodeToString(cipher.doFinal(value.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
            )
            .apply()
    }

    fun loadPrivateKey(): String? {
        val iv = prefs.getString("iv", null) ?: return null
        val encrypted = prefs.getString("key", null) ?: return null

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The tag length is 128 bits. doFinal throws if the stored IV, ciphertext or key do not
        // match.
        cipher.init(
            Cipher.DECRYPT_MODE,
            secretKey(),
            GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP))
        )

        return cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)).toString(Charsets.UTF_8)
    }

    private fun secretKey(): SecretKey {
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

        // The key is generated only once and later calls reuse it, so if the alias is removed,
        // saved data can no longer be decrypted.
        if (!ks.containsAlias(alias)) {
            val generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore"
            )

            generator.init(
                KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build()
            )

            generator.generateKey()
        }

        return (ks.getEntry(alias, null) as KeyStore.SecretKeyEntry).secretKey
    }
}
