package com.pelvorix.vpn.access

import com.google.gson.JsonObject
import org.amnezia.awg.crypto.Key

internal object AccessProfile {
    private val fields = setOf(
        "Jc", "Jmin", "Jmax", "S1", "S2", "S3", "S4", "H1", "H2", "H3", "H4",
        "I1", "I2", "I3", "I4", "I5", "HeaderProtectionKey", "ContentPaddingAddition",
        "RekeyAfterTime", "RekeyTimeout", "RejectAfterTime", "KeepaliveTimeout",
        "MaxHandshakeAttempts", "RandomTrailers", "DisableCookies"
    )

    /**
     * Reads a required string field. A missing field fails checkNotNull, and a non-string value,
     * more than 1024 characters or any control character fails require.
     */
    private fun JsonObject.text(name: String): String =
        checkNotNull(get(name)?.asJsonPrimitive) { "Неполный ответ" }.also { require(it.isString) }.asString.also {
            require(it.length <= 1024 && it.none { char -> char < ' ' })
        }

    // Validates the server response and builds the tunnel configuration text from it.
    fun render(data: JsonObject, endpoint: AccessEndpoint, privateKey: String, publicKey: String): String {
        // A missing version gives null, which is not 1, so it is rejected like a wrong version.
        require(data["version"]?.asInt == 1)
        // The server id, client public key and host must echo this request, so a response meant
        // for another endpoint or key is refused.
        require(data.text("serverId") == endpoint.id)
        require(data.text("clientPublicKey") == publicKey)
        require(data.text("endpointHost").equals(endpoint.host, ignoreCase = true))
        val portValue = checkNotNull(data["endpointPort"]?.asJsonPrimitive) { "Нет порта" }
        // Matching the raw number text rejects forms such as 51820.0 or 5e4 before asInt can
        // truncate or convert them.
        require(portValue.isNumber && portValue.toString().matches(Regex("[0-9]{1,5}")))
        val port = portValue.asInt
        require(port in 1..65535)
        val address = data.text("address").also { require(it.endsWith("/32")); ipv4(it.removeSuffix("/32")) }
        val dns = data.text("dns").also(::ipv4)
        val serverKey = data.text("serverPublicKey").also { Key.fromBase64(it) }
        val psk = data.text("presharedKey").also { Key.fromBase64(it) }
        Key.fromBase64(privateKey)
        val obfuscation = checkNotNull(data.getAsJsonObject("obfuscation")) { "Нет параметров протокола" }
        require(obfuscation.keySet().all { it in fields })
        val obfuscationLines = obfuscation.entrySet().joinToString("\n") { (key, value) ->
            require(value.isJsonPrimitive && value.asJsonPrimitive.isString)
            val text = value.asString
            // Control characters and '#' are refused so a value cannot start new config lines or
            // be cut short by a comment marker.
            require(text.isNotBlank() && text.length <= 1024 && text.none { it < ' ' || it == '#' })
            "$key = $text"
        }
        // IPv6 hosts need brackets before the port.
        val endpointHost = if (endpoint.host.contains(':')) "[${endpoint.host}]" else endpoint.host
        return listOf(
            "[Interface]", "PrivateKey = $privateKey", "Address = $address", "DNS = $dns", "MTU = 1280", obfuscationLines, "",
            "[Peer]", "PublicKey = $serverKey", "PresharedKey = $psk",
            "Endpoint = $endpointHost:$port", "AllowedIPs = 0.0.0.0/0, ::/0", "PersistentKeepalive = 25"
        ).joinToString("\n")
    }

    private fun ipv4(value: String) {
        require(value.matches(Regex("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) &&
            value.split('.').all { it.toInt() in 0..255 })
    }
}
