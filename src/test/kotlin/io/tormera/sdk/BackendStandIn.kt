package io.tormera.sdk

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.ComposeTestRule
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf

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

/** Runs the main looper, with time passing, until [condition] holds. */
internal fun awaitMainFor(timeoutMillis: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }
}

/**
 * Waits for [condition], moving the compose clock on, as the ad screen's delays and fades run on it.
 * Compose sends the state changes made outside composition (the view model's timers) from a
 * manager that starts once per process, on the first test's looper, so the wait sends them itself.
 */
internal fun ComposeTestRule.awaitAdvancing(timeoutMillis: Long = 20_000, condition: () -> Boolean) = awaitMainFor(timeoutMillis) {
    Snapshot.sendApplyNotifications()
    mainClock.advanceTimeBy(100)
    condition()
}

/** Initializes the SDK against the backend stand-in and returns its per-init graph. */
internal fun initializedSdk(activity: Activity): AdManager {
    BackendStandIn.use()
    // A device always has an ANDROID_ID; Robolectric's settings start without one.
    Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d5e6f")
    var done = false
    TormeraAds.initialize(activity, BackendStandIn.API_KEY, object : InitializationListener {
        override fun onInitialized() { done = true }
        override fun onInitializationError(error: InitError) { throw error }
    })
    awaitMainFor { done }
    return TormeraAds.controller!!
}

/** Reports a connectivity change through the SDK's network monitor, as its network callback does. */
internal fun AdManager.setConnected(connected: Boolean) {
    networkMonitor.state = NetworkMonitor.State(if (connected) NetworkType.WIFI else null, connected)
    networkMonitor.stateChannel.trySend(networkMonitor.state)
    awaitMainFor { breathMonitor.currentState.network.isConnected == connected }
}

/**
 * Base of the tests that run the SDK against the stand-in: a host activity on a device with an
 * ANDROID_ID (Robolectric's settings start without one), and the SDK cleaned up after each test.
 */
abstract class StandInTest {
    protected lateinit var activity: android.app.Activity
    /** The stand-in's lines before this test. */
    protected var seen = 0

    @org.junit.Before
    fun startHost() {
        BackendStandIn.use()
        seen = BackendStandIn.lines.size
        activity = org.robolectric.Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        android.provider.Settings.Secure.putString(activity.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d5e6f")
    }

    @org.junit.After
    fun cleanUp() = TormeraAds.cleanup()
}
