package io.tormera.sdk

import com.google.gson.Gson
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OkHttpRequestExecutorTest {
    private val logger = TaggedLogger("OkHttpRequestExecutorTest")
    private val monitor = NetworkMonitor(logger, Dispatchers.Unconfined)
    /**
     * A DataAccess that returns null for every read gives the ConfigProvider nothing stored.
     */
    private val client = OkHttpRequestExecutor(monitor, logger, ConfigProvider(DataAccess { null }))

    @Before
    fun setUp() {
        BackendStandIn.use()
        monitor.state = NetworkMonitor.State(NetworkType.WIFI, true)
    }

    @Test
    fun fixedHostRequestReachesTheStandInAndItsAnswerIsParsed() = runBlocking {
        val manifestRequest = HttpRequest.HttpPostRequest(
            URL("https://api.prod.adsdk.example/api/v1/manifest/?bundle_id=io.tormera.sdk"),
            mapOf("apiKey" to BackendStandIn.API_KEY),
            """{"session_depth":1}""",
        )

        // execute returns the status code and a body, which is read once with string().
        val (code, body) = client.execute(manifestRequest)
        val manifest = Gson().fromJson(body.string(), Map::class.java)

        assertEquals(200, code)
        val ads = manifest["ads"] as List<*>
        assertEquals(3, ads.size)
        val uri = (ads[0] as Map<*, *>)["uri"] as Map<*, *>
        assertEquals("${BackendStandIn.baseUrl}/assets/rewarded.html", uri["high"])
    }

    @Test
    fun http409BecomesAnHttpStatusErrorCarryingTheCode() = runBlocking {
        val request = HttpRequest.HttpGetRequest(
            URL("https://api.prod.tormera.io/api/v1/manifest/?bundle_id=io.tormera.sdk"),
            mapOf("apiKey" to "notaknownkey0000"),
        )
        try {
            client.execute(request)
            fail("expected an AdException")
        } catch (e: AdException.CodeAdException) {
            // The manifest sync maps exactly this message to API_KEY_MISMATCH.
            assertEquals("409", e.message)
        }
    }

    @Test
    fun noConnectionFailsBeforeAnythingIsSent() = runBlocking {
        // With the state set to disconnected, the failure comes from the executor itself and no
        // request is made.
        monitor.state = NetworkMonitor.State(null, false)
        try {
            client.execute(HttpRequest.HttpGetRequest(URL("https://api.prod.example/api/v1/server-timestamp/"), emptyMap()))
            fail("expected an AdException")
        } catch (e: AdException.GenericAdException) {
            assertEquals("No internet connection", e.message)
        }
    }

    @Test
    fun retryWithBackoffRetriesFailuresAndRethrowsTheLast() = runBlocking {
        var calls = 0
        // Allows three attempts at most. The block fails once with 503 and succeeds on its second
        // call, so the result is "ok" after 2 calls.
        val recovered = retryWithBackoff(client, logger, 3, 1L, 2L) {
            calls++
            if (calls < 2) throw AdException.CodeAdException(503)
            "ok"
        }
        assertEquals("ok", recovered)
        assertEquals(2, calls)

        calls = 0
        try {
            // Every call throws 500 plus its count: 501, 502, then 503. After the third attempt
            // the last error, 503, is rethrown.
            retryWithBackoff(client, logger, 3, 1L, 2L) { calls++; throw AdException.CodeAdException(500 + calls) }
            fail("expected an AdException")
        } catch (e: AdException.CodeAdException) {
            assertEquals("503", e.message)
        }
        assertEquals(3, calls)
    }

    @Test
    fun describeFailureKeepsTheFirstKnownCauseIgnoringCase() {
        // The message matches the second prefix only when case is ignored. The result keeps the
        // prefix as listed, after the fallback and a colon, and drops the rest of the message.
        val text = client.describeFailure(
            java.io.IOException("failed to connect to BACKEND.sample.example/10.0.0.1"),
            fallback = "IOException",
            prefix = listOf("Unable to resolve host", "Failed to connect to backend.sample.example"),
        )
        assertEquals("IOException: Failed to connect to backend.sample.example", text)
        // An exception with no message, given no prefixes, yields the fallback alone.
        assertTrue(client.describeFailure(java.io.IOException(), "Connection timed out", emptyList()) == "Connection timed out")
    }
}
