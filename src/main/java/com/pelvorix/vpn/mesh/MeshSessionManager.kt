/*
 * Holds one device key pair per instance and renders session text in WireGuard config format. The
 * key is loaded from the store or generated and saved there, and `renderConfig` embeds its private
 * half with the session's address and the entry peer's key.
 */
package com.pelvorix.vpn.mesh

import org.amnezia.awg.crypto.Key
import org.amnezia.awg.crypto.KeyFormatException
import org.amnezia.awg.crypto.KeyPair

class MeshSessionManager(store: MeshDeviceKeyStore? = null) {
    /**
     * Without a store, each instance gets a fresh key that is never persisted.
     */
    private val keyPair = store?.loadPrivateKey()?.let { KeyPair(Key.fromBase64(it)) } ?: run {
        KeyPair().also { store?.savePrivateKey(it.privateKey.toBase64()) }
    }

    fun publicKey(): String = keyPair.publicKey.toBase64()
    fun privateKey(): String = keyPair.privateKey.toBase64()

    @Throws(KeyFormatException::class)
    fun renderConfig(session: MeshSessionResponse, entryEndpoint: String, entryPublicKey: String): String {
        // `expiresAt` is compared in Unix seconds, and a session expiring exactly now is rejected.
        require(session.expiresAt > System.currentTimeMillis() / 1000) { "Сессия истекла" }
        if (session.transport == "amneziawg") {
            requireNotNull(session.headerProtectionKey) { "Отсутствует защита заголовков Mesh" }
            // Parsed only to validate the key; a bad value throws KeyFormatException before any
            // text is built.
            Key.fromBase64(session.headerProtectionKey)
        }
        val obfuscation = if (session.transport == "amneziawg") {
            "Jc = 5\nJmin = 40\nJmax = 1000\nS1 = 47\nS2 = 37\nS3 = 29\nS4 = 31\nH1 = 1167921034\nH2 = 1567921034\nH3 = 1967921034\nH4 = 2167921034\nHeaderProtectionKey = ${session.headerProtectionKey}\nContentPaddingAddition = 0-128"
        } else ""
        return (
            "[Interface]\nPrivateKey = ${privateKey()}\nAddress = ${session.assignedAddress}\nDNS = 1.1.1.1\n" +
                obfuscation +
                "\n\n[Peer]\nPublicKey = $entryPublicKey\nEndpoint = $entryEndpoint\nAllowedIPs = 0.0.0.0/0, ::/0\nPersistentKeepalive = 25\n"
            ).trimIndent()
    }
}
