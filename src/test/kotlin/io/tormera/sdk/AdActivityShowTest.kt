/*
 * Runs whole fullscreen shows through the TormeraAds facade against the backend that StandInTest
 * points the SDK at. Each test initializes, asks for a show, and then plays the launched
 * AdActivity by hand through its view model's InteractionListener. It then compares the ordered
 * strings its Listener recorded. SDK callbacks are delivered on the main looper, so every call is
 * followed by an awaitMain loop before the assertion. playToTheEnd only works after a show
 * request, because it reads the activity intent that the show started.
 */
package io.tormera.sdk

import io.tormera.sdk.TormeraAdsInitializeTest.Companion.awaitMain
import io.tormera.sdk.open.ads.AdActivity
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Ads shown through the facade against the backend stand-in: the ad activity plays the ad and the
 * listener hears of impression, playback, reward and completion; readiness; show failures.
 */
@RunWith(RobolectricTestRunner::class)
class AdActivityShowTest : StandInTest() {
    /**
     * Turns each callback into one short string, so that a whole show can be checked as a single
     * list. The copy-on-write list lets the test read while callbacks append.
     */
    class Listener : ShowListener {
        val heard = CopyOnWriteArrayList<String>()
        override fun onShowFailed(adInfo: TormeraAdInfo?, error: ShowError) { heard += "failed ${error.type}" }
        override fun onShowImpression(adInfo: TormeraAdInfo) { heard += "impression ${adInfo.adType}" }
        override fun onShowCompleted(adInfo: TormeraAdInfo) { heard += "completed" }
        /**
         * Records whether the reward's id equals the impression id, so "reward true" asserts that
         * the reward belongs to the impression just shown.
         */
        override fun onUserEarnedReward(adInfo: TormeraAdInfo, reward: TormeraReward) { heard += "reward ${reward.id == adInfo.impressionId}" }
        override fun onShowPlaybackEvent(adEventInfo: TormeraAdEventInfo) { heard += "playback ${adEventInfo.eventType}" }
    }


    /**
     * An init error is thrown as an AssertionError, so a failed init fails the test instead of
     * leaving the wait to time out.
     */
    private fun initialize() {
        var done = false
        TormeraAds.initialize(activity, BackendStandIn.API_KEY, object : InitializationListener {
            override fun onInitialized() { done = true }
            override fun onInitializationError(error: InitError) = throw AssertionError(error.type)
        })
        awaitMain { done }
    }

    /** Plays the started ad to its end, as the player reports it, and closes the ad screen. */
    private fun playToTheEnd(listener: Listener) {
        // The first recorded event means the show has already started its activity, so the intent
        // is there to read.
        awaitMain { listener.heard.isNotEmpty() }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(AdActivity::class.java.name, intent.component?.className)
        // setup() creates, starts and resumes the screen, so its viewModel exists before the
        // player calls.
        val screen = Robolectric.buildActivity(AdActivity::class.java, intent).setup()
        val player: InteractionListener = screen.get().viewModel
        // The expected lists hold only "playback start" from the player, so the scroll and click
        // that follow add no listener entries of their own.
        player.onStart()
        player.onScroll(1f, 10f)
        player.onClick()
        // The wait for "completed" comes only after the screen is finished and destroyed.
        screen.get().finish()
        screen.pause().stop().destroy()
        awaitMain { "completed" in listener.heard }
    }

    @Test
    fun rewardedAdPlaysAndEarnsItsReward() {
        initialize()
        val listener = Listener()

        TormeraAds.showRewarded(activity, listener, emptyMap())
        playToTheEnd(listener)

        // The reward entry must come before "completed".
        assertEquals(listOf("impression REWARDED", "playback start", "reward true", "completed"), listener.heard)
    }

    @Test
    fun interstitialAdPlaysWithoutReward() {
        initialize()
        val listener = Listener()

        TormeraAds.showInterstitial(activity, listener, mapOf("ad_trigger_type" to "level_end"))
        playToTheEnd(listener)

        // The same flow as the rewarded test, with no reward entry between playback and
        // completion.
        assertEquals(listOf("impression INTERSTITIAL", "playback start", "completed"), listener.heard)
    }

    @Test
    fun anAdIsReadyOnlyOnceInitializedOnlyForAStoredProductAndOfflineWhenTheShowPlaysIt() {
        // Before initialize, no ad is ready, even for the default product (null).
        assertFalse(TormeraAds.isAdReady(null, emptyMap()))
        initialize()

        assertTrue(TormeraAds.isAdReady(null, emptyMap()))
        assertFalse(TormeraAds.isAdReady("no_such_product", emptyMap()))

        // The stand-in's manifest leaves offline playback on: ready offline, and the show plays.
        TormeraAds.controller!!.setConnected(false)
        // Offline readiness still holds for the default product.
        assertTrue(TormeraAds.isAdReady(null, emptyMap()))
        val listener = Listener()
        TormeraAds.showInterstitial(activity, listener, emptyMap())
        // Only the first event is checked; the ad is not played to its end.
        awaitMain { listener.heard.isNotEmpty() }
        assertEquals("impression INTERSTITIAL", listener.heard.first())
    }

    @Test
    fun showsFailBeforeInitializeAndWhileAnotherAdIsShowing() {
        val early = Listener()
        // Even the not-initialized failure reaches the listener through the main looper, so it has
        // to be awaited.
        TormeraAds.showRewarded(activity, early, emptyMap())
        awaitMain { early.heard.isNotEmpty() }
        assertEquals(listOf("failed NOT_INITIALIZED"), early.heard)

        initialize()
        val first = Listener()
        val second = Listener()
        TormeraAds.showRewarded(activity, first, emptyMap())
        // The product is not stored, yet the failure is ALREADY_SHOWING, so the busy check wins
        // over the product lookup.
        TormeraAds.showInterstitial(activity, "no_such_product", second, emptyMap())
        awaitMain { second.heard.isNotEmpty() }
        assertEquals(listOf("failed ALREADY_SHOWING"), second.heard)
        // The first show must end before another show is accepted.
        playToTheEnd(first)

        // Once the first show is over, a show for a product that is not stored fails with no ad.
        TormeraAds.showInterstitial(activity, "no_such_product", second, emptyMap())
        // The list already holds the ALREADY_SHOWING entry, so the new failure is the second one.
        awaitMain { second.heard.size > 1 }
        assertEquals("failed NO_AD_AVAILABLE", second.heard.last())
    }
}
