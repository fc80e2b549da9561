package com.pelvorix.vpn.storage

/** Encrypts stored profile secrets. */
interface ProfileCipher {
    fun encrypt(value: String): String

    /** Also reads values stored before encryption, which come back unchanged. */
    fun decrypt(value: String): String

    /** True for a value not yet in the current encrypted form. */
    fun needsMigration(value: String): Boolean
}
