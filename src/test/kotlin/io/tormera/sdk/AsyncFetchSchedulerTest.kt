package io.tormera.sdk

import io.tormera.sdk.TormeraAdsInitializeTest.Companion.awaitMain
import io.tormera.sdk.TormeraAdsInitializeTest.Companion.manifestRequests
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The background work that initialize starts (periodic manifest sync, server time), and the
 * scheduler's throttle of user-context refetches.
 */
@RunWith(RobolectricTestRunner::class)
class AsyncFetchSchedulerTest : StandInTest() {
    @Test
    fun initializeStartsThePeriodicSyncAndTheServerClock() {
        val manager = initialize()
        assertTrue(manager.manifestSynchronizer.pollingJob?.isActive == true)
        // The stand-in answers its own clock; the SDK's server time follows it.
        val serverTime = runBlocking { manager.monotonicClock.syncTime(null) }!!
        assertTrue("$serverTime", abs(serverTime - System.currentTimeMillis()) < 60_000)
    }

    @Test
    fun userContextRefetchesWithinTheThrottleWindowWaitForIt() {
        val scheduler = initialize().manifestSynchronizer
        // Each update is fetched at once until a user-context fetch has stamped the throttle window
        // (60 s in the stand-in's manifest); the next one is scheduled for the window's end.
        var tier = 0
        val sent = { t: Int -> manifestRequests().any { Regex("\"tier\":$t[,}]").containsMatchIn(it) } }
        while (scheduler.intervalJob?.isActive != true) {
            check(++tier <= 4)
            TormeraAds.updateUserContext(activity, mapOf("tier" to tier))
            awaitMain { scheduler.intervalJob?.isActive == true || sent(tier) }
        }
        Thread.sleep(500)
        assertFalse(sent(tier))
    }

    private fun initialize(): AdManager {
        val listener = TormeraAdsInitializeTest.Listener()
        TormeraAds.initialize(activity, BackendStandIn.API_KEY, listener)
        awaitMain { listener.heard.isNotEmpty() }
        assertEquals(listOf<Any>("initialized"), listener.heard)
        return TormeraAds.controller!!
    }
}
