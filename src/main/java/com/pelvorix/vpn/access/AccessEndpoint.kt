/*
 * Describes a server's access API endpoint and validates it before use. validated checks the
 * format of each field and builds the HTTPS URL so that hosts OkHttp refuses are rejected. It also
 * requires the CA certificate to be current, a CA and self-signed, and any failure throws.
 * acceptsMetadata compares two endpoints by identity, case-insensitive host, port and encoded
 * certificate bytes.
 */
package com.pelvorix.vpn.access

import okhttp3.HttpUrl
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.UUID

data class AccessEndpoint(
    val id: String,
    val installationId: String,
    val host: String,
    val name: String,
    val apiPort: Int,
    val caCertificate: String,
    val discoveryOnly: Boolean = false
) {
    /**
     * Parses caCertificate again on every call, and malformed text makes generateCertificate
     * throw.
     */
    fun certificate(): X509Certificate =
        CertificateFactory.getInstance("X.509").generateCertificate(
            caCertificate.byteInputStream(Charsets.US_ASCII)
        ) as X509Certificate

    fun url(path: String): HttpUrl =
        HttpUrl.Builder().scheme("https").host(host).port(apiPort).encodedPath(path).build()

    /** Rejects malformed access data. */
    fun validated(): AccessEndpoint {
        // The round trip requires the canonical lowercase form, so an uppercase UUID fails.
        require(UUID.fromString(id).toString() == id)
        require(UUID.fromString(installationId).toString() == installationId)
        require(host.isNotBlank() && host.length <= 253 && host.none { it.isWhitespace() || it in "/@?#\\" })
        require(name.isNotBlank() && name.length <= 100 && name.none { it < ' ' })
        require(apiPort in 1..65_535)
        require(caCertificate.length in 100..8_192)
        url("/v1/servers/$id") // rejects invalid hosts
        // basicConstraints returns -1 for non-CA certificates, so only CA certificates pass, and
        // verify with its own key requires a self-signature.
        certificate().run { checkValidity(); require(basicConstraints >= 0); verify(publicKey) }
        return this
    }

    /** Compares identity and transport metadata, ignoring name and discoveryOnly. */
    fun acceptsMetadata(other: AccessEndpoint): Boolean =
        id == other.id && installationId == other.installationId &&
            host.equals(other.host, ignoreCase = true) && apiPort == other.apiPort &&
            certificate().encoded.contentEquals(other.certificate().encoded)
}
