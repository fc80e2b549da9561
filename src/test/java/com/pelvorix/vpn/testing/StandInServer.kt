package com.pelvorix.vpn.testing

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * The stand-in server of the provider's services (stubs/server/standin_server.py) for the tests
 * and the start command. start() runs it once per JVM, or uses one that already answers, and the
 * JVM's exit stops the one it started. The other calls are its control knobs; reset() puts all
 * of them back.
 */
object StandInServer {
    private const val CONTROL = "http://127.0.0.1:8480"

    @Synchronized
    fun start() {
        if (runCatching { control("GET", "/ping") }.isSuccess) return
        val process = ProcessBuilder("python3", File(TestHost.stubs, "server/standin_server.py").path)
            .redirectErrorStream(true)
            .redirectOutput(File(System.getProperty("java.io.tmpdir"), "standin-server.log"))
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val deadline = System.currentTimeMillis() + 10_000
        while (runCatching { control("GET", "/ping") }.isFailure) {
            check(process.isAlive && System.currentTimeMillis() < deadline) { "The stand-in server did not start" }
            Thread.sleep(100)
        }
    }

    fun reset() = control("POST", "/reset", "{}")

    /** The next [times] requests to [path] get [status] (409 is the guest answer, 429 says wait). */
    fun fail(path: String, status: Int, times: Int = 1) =
        control("POST", "/fail", """{"path":"$path","status":$status,"times":$times}""")

    /** The next [times] requests to [path] get a 200 with a cut-off JSON body. */
    fun malformed(path: String, times: Int = 1) =
        control("POST", "/fail", """{"path":"$path","status":"malformed","times":$times}""")

    /** The next [times] requests to [path] get the APK's header and half its body, then lose their connection. */
    fun cut(path: String, times: Int = 1) =
        control("POST", "/fail", """{"path":"$path","status":"cut","times":$times}""")

    /** The next [times] requests to [path] lose their connection without an answer. */
    fun drop(path: String, times: Int = 1) =
        control("POST", "/fail", """{"path":"$path","status":"drop","times":$times}""")

    /** Catalogue nodes that the services report as down, in place of any set before. */
    fun unavailable(vararg nodes: String) =
        control("POST", "/nodes", """{"unavailable":[${nodes.joinToString(",") { "\"$it\"" }}]}""")

    /** The release that the update manifest offers, with the APK file it serves (null: a built one). */
    fun release(versionCode: Long, versionName: String, apk: File? = null) = control(
        "POST", "/release",
        """{"versionCode":$versionCode,"versionName":"$versionName"${apk?.let { ",\"apk\":\"${it.absolutePath}\"" } ?: ""}}""",
    )

    /** Every request the services saw since the last reset: method, host, port, path and body. */
    fun requests(): List<JsonObject> =
        JsonParser.parseString(control("GET", "/requests")).asJsonArray.map { it.asJsonObject }

    private fun control(method: String, path: String, body: String? = null): String {
        val connection = URL(CONTROL + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 2_000
            connection.readTimeout = 5_000
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            check(connection.responseCode == 200) { "Stand-in control $path: ${connection.responseCode}" }
            return connection.inputStream.use { it.readBytes().decodeToString() }
        } finally {
            connection.disconnect()
        }
    }
}
