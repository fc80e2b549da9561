/*
 * Builds the field map of a catalogue request; a bootstrap request asks for node catalogue version
 * 6 and protocol version 0, and it leaves out partialCatalogueVersion.
 */
package com.pelvorix.vpn.access

fun catalogueRequestFields(
    publicKey: String,
    registrationToken: String,
    bootstrap: Boolean,
    fullVersion: Int = 8
): Map<String, Any> = mapOf(
    "version" to 1,
    "publicKey" to publicKey,
    "registrationToken" to registrationToken,
    "includeDirect" to true,
    "nodeCatalogueVersion" to if (bootstrap) 6 else fullVersion,
    "protocolCatalogueVersion" to if (bootstrap) 0 else 1,
    "bootstrapOnly" to bootstrap,
    *(if (bootstrap) emptyArray() else arrayOf("partialCatalogueVersion" to 1))
)
