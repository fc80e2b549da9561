package com.pelvorix.vpn.testing

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * The stand-in provider servers (stubs/server/standin_server.py) for a test: started once for the
 * JVM when none answers on the control port, and driven through that port.
 */
object StandinServer {
    private const val CONTROL = "http://127.0.0.1:8480"

    @Synchronized
    fun start() {
        if (runCatching { call("GET", "/ping") }.isSuccess) return
        val server = ProcessBuilder("python3", File(TestHost.stubs, "server/standin_server.py").path)
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
        // Another run on this machine may have started one meanwhile.
        check(server.inputStream.bufferedReader().readLine() == "READY" || runCatching { call("GET", "/ping") }.isSuccess) {
            "Stand-in server did not start"
        }
    }

    /** Forgets earlier requests and failures; the exit lookups then report [exit]. */
    fun reset(exit: String) {
        start()
        call("POST", "/reset")
        call("POST", "/exit", """{"address":"$exit"}""")
    }

    private fun call(method: String, path: String, body: String? = null) {
        val connection = URL(CONTROL + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 1_000
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        check(connection.responseCode == 200)
        connection.disconnect()
    }
}
