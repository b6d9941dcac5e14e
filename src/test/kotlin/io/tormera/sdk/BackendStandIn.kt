package io.tormera.sdk

import java.io.File
import java.net.ServerSocket
import kotlin.concurrent.thread

/**
 * Test helper: starts the backend stand-in (stubs/backend/Backend.java) once, on a free loopback
 * port, and stops it when the test JVM exits. [baseUrl] is what the SDK's base-URL setting takes.
 */
object BackendStandIn {
    /** The API key that stubs/backend/api-keys.properties accepts for any bundle. */
    const val API_KEY = "standinapikey001"

    val baseUrl: String by lazy { start() }

    /** Every line the stand-in printed so far (one per request, with its query and body). */
    val lines: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()

    /** Points every request of the SDK at the stand-in. */
    fun use(): String = baseUrl.also { System.setProperty(BaseUrl.PROPERTY, it) }

    private fun start(): String {
        val port = ServerSocket(0).use { it.localPort }
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "stubs/backend/Backend.java", port.toString(), "stubs/backend")
            .redirectErrorStream(true)
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val output = process.inputStream.bufferedReader()
        val first = output.readLine()
        check(first != null && "listening" in first) { "backend stand-in did not start: $first" }
        thread(isDaemon = true) { output.forEachLine { lines += it; println("[backend] $it") } }
        return "http://127.0.0.1:$port"
    }
}
