/*
 * Represents a credential as either a password or a PEM key with an optional passphrase.
 */
package com.pelvorix.vpn.data.model

sealed class AuthMethod {
    data class Password(val password: String) : AuthMethod()
    data class PrivateKey(val pemKey: String, val passphrase: String? = null) : AuthMethod()
}
