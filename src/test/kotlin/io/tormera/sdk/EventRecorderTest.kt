/*
 * Checks that ad events reach their tracker URLs. Initialize runs against BackendStandIn, the
 * rewarded ad ad-rewarded-1 from the session is wrapped in an Ad with object id object-7, and
 * config.show records each event. BackendStandIn.lines holds the requests it answered. awaitPing
 * URL-decodes them and waits for a tracker ping that contains a given path and query. activity and
 * seen come from StandInTest.
 */
package io.tormera.sdk

import android.os.Build
import io.tormera.sdk.TormeraAdsInitializeTest.Companion.awaitMain
import java.net.URLDecoder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * An ad event is stored once per tracker URL of the ad, and the tracker sync calls each URL
 * on the backend stand-in with its macros filled.
 */
@RunWith(RobolectricTestRunner::class)
class EventRecorderTest : StandInTest() {
    @Test
    fun anAdEventPingsItsTrackersWithTheMacrosFilled() {
        val repository = initialized()
        val ad = adOf(stored(repository))

        // Events recorded at once all ping, with nothing else happening after them.
        for (event in listOf(AdEventType.IMPRESSION, AdEventType.REWARD_CLICK, AdEventType.VIDEO_START, AdEventType.VIDEO_END)) {
            // Four events are recorded back to back with no extra arguments, and each is expected
            // to produce its own ping.
            repository.config.show(event, ad, null, null)
        }
        val impression = awaitPing("/api/v1/trackers/impression?ad=ad-rewarded-1")
        // The impression URL must carry Build's model and OS release and the android_id the test
        // environment yields. gaid must be empty or a value without a brace, so no macro is left
        // unfilled.
        assertTrue(impression, "&model=${Build.MODEL}&os=${Build.VERSION.RELEASE}" in impression)
        assertTrue(impression, "android_id=5e1f0a2b3c4d5e6f" in impression)
        assertTrue(impression, "gaid=&" in impression || Regex("gaid=[^&{]+&").containsMatchIn(impression))
        // The click id is the event's object id.
        awaitPing("/api/v1/trackers/reward_click?ad=ad-rewarded-1&click_id=object-7")
        awaitPing("/api/v1/trackers/start?ad=ad-rewarded-1")
        awaitPing("/api/v1/trackers/end?ad=ad-rewarded-1")
        // Each row is removed once its ping went out.
        awaitMain { runBlocking { repository.config.loadItems() }.isNullOrEmpty() }
    }

    @Test
    fun aTrackerWithoutAHostHoldsNoOtherPingBack() {
        val repository = initialized()
        val advertising = stored(repository)
        // Only the impression trackers are replaced, with a relative path that has no host. The
        // copy's other trackers stay those of the stored ad.
        val noHost = advertising.copy(tracker = advertising.tracker.copy(impression = mutableListOf("trackers/no-host")))

        // The hostless impression is recorded first. The test passes only if the normal ad's
        // VIDEO_START ping still reaches the backend after it.
        repository.config.show(AdEventType.IMPRESSION, adOf(noHost), null, null)
        repository.config.show(AdEventType.VIDEO_START, adOf(advertising), null, null)
        awaitPing("/api/v1/trackers/start?ad=ad-rewarded-1")
    }

    private fun initialized(): AdRepository {
        val listener = TormeraAdsInitializeTest.Listener()
        TormeraAds.initialize(activity, BackendStandIn.API_KEY, listener)
        awaitMain { listener.heard.isNotEmpty() }
        return SdkSingletons.getSdkCore(activity)
    }

    /**
     * ad-rewarded-1 must be among the session's rewarded ads after initialize, or first throws.
     */
    private fun stored(repository: AdRepository) = repository.session.rewards.first { it.id == "ad-rewarded-1" }

    private fun adOf(advertising: Advertising) = Ad(AdType.REWARDED, "object-7", advertising, AdFlowSource.AutomaticAdFlowSource, null, emptyMap())

    private fun awaitPing(prefix: String): String {
        // A lambda, so each call rereads lines. It skips the seen lines, decodes the rest and
        // keeps only tracker pings that contain prefix.
        val pings = { BackendStandIn.lines.drop(seen).map { URLDecoder.decode(it, "UTF-8") }.filter { "tracker ping" in it && prefix in it } }
        awaitMain { pings().isNotEmpty() }
        // The first match is returned. Any '{' left in it fails the test, because it marks a macro
        // that was not replaced.
        return pings().first().also { assertTrue(it, '{' !in it) }
    }
}
