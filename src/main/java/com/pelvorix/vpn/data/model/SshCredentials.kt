/*
 * SSH login target; port 22 and user root unless given.
 */
package com.pelvorix.vpn.data.model

data class SshCredentials(
    val host: String,
    val port: Int = 22,
    val username: String = "root",
    val authMethod: AuthMethod,
)
