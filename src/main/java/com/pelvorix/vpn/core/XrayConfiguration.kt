package com.pelvorix.vpn.core

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pelvorix.vpn.connection.ConnectionCandidate
import com.pelvorix.vpn.connection.DevelopmentServers
import com.pelvorix.vpn.data.model.ProtocolType
import java.io.ByteArrayInputStream
import java.security.cert.CertificateFactory
import java.util.UUID

/** Строит проверенный JSON конфигурации Xray. */
internal object XrayConfiguration {
    /**
     * Production entry point that passes the real X.509 parser to the two-argument overload, so
     * that overload can be called with a different certificate check.
     */
    fun outbound(candidate: ConnectionCandidate): Map<String, Any> =
        outbound(candidate, ::validateCertificate)

    /** Разбирает PEM как сертификат X.509; некорректный PEM вызывает исключение. */
    internal fun validateCertificate(pem: String) {
        // Only the parse matters and the returned certificate is discarded. Malformed PEM text
        // makes the factory throw a CertificateException.
        CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(pem.toByteArray()))
    }

    /**
     * Validates the candidate and returns one outbound map tagged "proxy". A failed check throws
     * IllegalArgumentException through require, and a transport type not listed in the when throws
     * IllegalStateException through error.
     */
    internal fun outbound(
        candidate: ConnectionCandidate,
        validateCertificate: (String) -> Unit,
    ): Map<String, Any> {
        val host = candidate.server.host
        // The host check runs before the port or any transport JSON is read.
        DevelopmentServers.requireTransportAllowed(host)
        val port = candidate.transport.port
        // Any port from 1 to 65535 passes here, so 0 or 65536 throws.
        require(port in 1..65535)
        if (candidate.isAwg) {
            // The profile text comes from "configText" inside the transport JSON. It falls back to
            // server.configText when configJson is null or lacks that key, but JSON that is not an
            // object throws.
            val profileText = candidate.transport.configJson?.let {
                JsonParser.parseString(it).asJsonObject["configText"]?.asString
            } ?: candidate.server.configText
            val config = VpnConnectionManager.parseProfile(profileText)
            // The profile must hold exactly one peer, and that peer's endpoint host must equal the
            // candidate host, so a profile that points at another server is rejected.
            require(
                config.peers.size == 1 &&
                    config.peers.single().endpoint.get().host == host,
            )
            // AWG candidates get a blackhole outbound here. For AMNEZIAWG_3_1, forTun and forSocks
            // then replace its protocol or the whole map with a local socks outbound.
            return mapOf("tag" to "proxy", "protocol" to "blackhole")
        }
        val transportJson = requireNotNull(candidate.transport.configJson)
        // The length cap of 32768 characters is checked before parsing, so oversized JSON is never
        // parsed.
        require(transportJson.length <= 32768)
        val transport = JsonParser.parseString(transportJson).asJsonObject
        return when (candidate.transport.type) {
            ProtocolType.VLESS_XHTTP -> {
                val path = transport.text("path")
                // "/api" passes. "api", a path longer than 256 characters, or a path containing a
                // control character below space throws.
                require(path.length <= 256 && path.startsWith('/') && path.any { it < ' ' }.not())
                // When mode is absent it defaults to "stream-up". Any value other than the two
                // listed throws.
                val mode = transport["mode"]?.asString ?: "stream-up"
                require(mode in setOf("stream-up", "packet-up"))
                mapOf(
                    "tag" to "proxy",
                    "protocol" to "vless",
                    "settings" to mapOf(
                        "vnext" to listOf(
                            mapOf(
                                "address" to host, "port" to port,
                                "users" to listOf(mapOf("id" to uuid(transport), "encryption" to "none")),
                            ),
                        ),
                    ),
                    "streamSettings" to mapOf(
                        "network" to "xhttp", "security" to "tls",
                        "tlsSettings" to tls(validateCertificate, transport, host) + mapOf("alpn" to listOf("h2")),
                        "xhttpSettings" to mapOf("path" to path, "mode" to mode),
                    ),
                )
            }
            // Hysteria2 uses the transport "password" as its auth value and asks for alpn h3,
            // while the XHTTP branch asks for h2.
            ProtocolType.HYSTERIA2 -> mapOf(
                "tag" to "proxy", "protocol" to "hysteria",
                "settings" to mapOf("version" to 2, "address" to host, "port" to port),
                "streamSettings" to mapOf(
                    "network" to "hysteria", "security" to "tls",
                    "tlsSettings" to tls(validateCertificate, transport, host) + mapOf("alpn" to listOf("h3")),
                    "hysteriaSettings" to mapOf("version" to 2, "auth" to transport.text("password")),
                ),
            )
            // These types are only validated here. Both need a password, ANYTLS also needs valid
            // TLS fields and MIERU a username. The results are discarded and callers swap the
            // blackhole for socks.
            ProtocolType.MIERU, ProtocolType.ANYTLS -> {
                transport.text("password")
                if (candidate.transport.type == ProtocolType.ANYTLS) tls(validateCertificate, transport, host)
                else transport.text("username")
                mapOf("tag" to "proxy", "protocol" to "blackhole")
            }
            else -> error("Транспорт ещё не подключён к этому ядру")
        }
    }

    /**
     * Builds the complete Xray JSON. The tun inbound takes its file descriptor from the env entry
     * "xray.tun.fd".
     */
    fun forTun(
        candidate: ConnectionCandidate,
        fd: Int,
        extraPort: Int? = null,
        extraPassword: String? = null,
    ): String {
        require(fd >= 0)
        // outbound is called first, so the candidate is fully validated even when most of the map
        // is overwritten below.
        var outbound = outbound(candidate)
        if (
            candidate.transport.type in setOf(
                ProtocolType.ANYTLS, ProtocolType.MIERU, ProtocolType.AMNEZIAWG_3_1,
            )
        ) {
            // A null extraPort fails the range check, since Kotlin's IntRange.contains for a
            // nullable Int returns false on null.
            require(extraPort in 1024..65535 && !extraPassword.isNullOrBlank())
            // Only protocol and settings are replaced, so the other keys from outbound, such as
            // the tag, are kept.
            outbound = outbound.toMutableMap().apply {
                put("protocol", "socks")
                put("settings", mapOf("servers" to listOf(mapOf(
                    "address" to "127.0.0.1", "port" to extraPort,
                    "users" to listOf(mapOf("user" to "mesh", "pass" to extraPassword)),
                ))))
            }
        }
        // Logging is switched off and the tun MTU is fixed at 1280.
        return Gson().toJson(
            mapOf(
                "log" to mapOf("loglevel" to "none"),
                "env" to mapOf("xray.tun.fd" to fd.toString()),
                "inbounds" to listOf(
                    mapOf(
                        "tag" to "tun", "protocol" to "tun",
                        "settings" to mapOf("name" to "melissa-proxy", "mtu" to 1280),
                    ),
                ),
                "outbounds" to listOf(outbound),
            ),
        )
    }

    /**
     * Builds the same loopback socks outbound that forTun writes inline. It is used by forSocks.
     */
    private fun socks(port: Int, password: String) = mapOf(
        "tag" to "proxy",
        "protocol" to "socks",
        "settings" to mapOf("servers" to listOf(mapOf(
            "address" to "127.0.0.1", "port" to port,
            "users" to listOf(mapOf("user" to "mesh", "pass" to password)),
        ))),
    )

    /** Конфигурация TUN, направляющая трафик в локальный VLESS proxy. */
    fun forSwitchTun(fd: Int, port: Int, token: String): String {
        // UUID.toString is lowercase and zero-padded, so an uppercase or non-canonical token fails
        // the round-trip comparison.
        require(fd >= 0 && port in 1024..65535 && UUID.fromString(token).toString() == token)
        val outbound = mapOf(
            "tag" to "proxy",
            "protocol" to "vless",
            "settings" to mapOf(
                "vnext" to listOf(mapOf(
                    "address" to "127.0.0.1", "port" to port,
                    "users" to listOf(mapOf("id" to token, "encryption" to "none", "flow" to "")),
                )),
            ),
            "mux" to mapOf("enabled" to true, "concurrency" to -1, "xudpConcurrency" to 1, "xudpProxyUDP443" to "allow"),
        )
        return Gson().toJson(mapOf(
            "log" to mapOf("loglevel" to "none"), "env" to mapOf("xray.tun.fd" to fd.toString()),
            "inbounds" to listOf(mapOf("tag" to "tun", "protocol" to "tun", "settings" to mapOf("name" to "melissa-proxy", "mtu" to 1280))),
            "outbounds" to listOf(outbound),
        ))
    }

    fun forSocks(
        candidate: ConnectionCandidate,
        port: Int,
        password: String,
        extraPort: Int? = null,
        extraPassword: String? = null,
    ): String {
        // Unlike forTun, the extra port is not range-checked; below it is only required to be
        // non-null.
        require(port in 1024..65535 && password.isNotBlank())
        var outbound = outbound(candidate)
        if (
            candidate.transport.type in setOf(ProtocolType.ANYTLS, ProtocolType.MIERU, ProtocolType.AMNEZIAWG_3_1)
        ) {
            // The whole outbound is replaced here, whereas forTun keeps the existing keys and
            // overwrites just two of them.
            outbound = socks(requireNotNull(extraPort), requireNotNull(extraPassword))
        } else if (candidate.transport.type == ProtocolType.VLESS_XHTTP) {
            // Only VLESS_XHTTP gets mux here, and Hysteria2 outbounds are used unchanged.
            outbound = outbound + ("mux" to mapOf(
                "enabled" to true,
                "concurrency" to -1,
                "xudpConcurrency" to 1,
                "xudpProxyUDP443" to "allow",
            ))
        }
        return Gson().toJson(
            mapOf(
                "log" to mapOf("loglevel" to "none"),
                "inbounds" to listOf(
                    mapOf(
                        "tag" to "probe", "listen" to "127.0.0.1", "port" to port,
                        "protocol" to "socks",
                        "settings" to mapOf(
                            "auth" to "password",
                            "accounts" to listOf(mapOf("user" to "mesh", "pass" to password)),
                            "udp" to true,
                        ),
                    ),
                ),
                "outbounds" to listOf(outbound),
            ),
        )
    }

    /**
     * Pins the supplied certificate: system roots are disabled and allowInsecure is false, so only
     * this certificate can verify the server.
     */
    private fun tls(
        validateCertificate: (String) -> Unit,
        json: JsonObject,
        host: String,
    ): Map<String, Any> {
        val certificate = json.text("certificatePem")
        validateCertificate(certificate)
        // The server name defaults to the host. It must be at most 253 characters of letters,
        // digits, dots and hyphens, so a name with an underscore throws.
        val serverName = json["serverName"]?.asString ?: host
        require(serverName.length <= 253 && serverName.matches(Regex("[A-Za-z0-9.-]+")))
        val fingerprint = json["fingerprint"]?.asString
        // The fingerprint may only be absent or "chrome"; any other string throws.
        require(fingerprint == null || fingerprint == "chrome")
        // The PEM is stored as a list of its lines.
        val settings = mapOf(
            "serverName" to serverName,
            "allowInsecure" to false,
            "disableSystemRoot" to true,
            "certificates" to listOf(
                mapOf("usage" to "verify", "certificate" to certificate.lines())
            ),
        )
        // The fingerprint key is added only when one was supplied.
        return fingerprint?.let { settings + ("fingerprint" to it) } ?: settings
    }

    private fun JsonObject.text(name: String): String {
        // A missing key throws in requireNotNull, an object or array value throws in
        // asJsonPrimitive, and a number or boolean fails the isString check.
        val primitive = requireNotNull(this[name]).asJsonPrimitive
        require(primitive.isString)
        val value = primitive.asString
        // The value must be non-blank and at most 16384 characters.
        require(value.isNotBlank() && value.length <= 16384)
        return value
    }

    private fun uuid(json: JsonObject): String {
        val value = json.text("uuid")
        // "1-1-1-1-1" parses but prints padded, so it fails. An uppercase UUID passes because of
        // lowercase() and is returned in its original case.
        require(UUID.fromString(value).toString() == value.lowercase())
        return value
    }

}
