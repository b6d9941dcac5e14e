package io.tormera.sdk

import android.app.Activity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import io.tormera.sdk.open.ads.AdActivity
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The ad screen of a stored ad shown through the facade (the stand-in's ad with an html
 * overlay, which falls back to the native controls as the page never reports ready under
 * Robolectric): its controls, skip after its delay, the "lose reward?" dialog, back, mute and the end screen.
 */
@RunWith(RobolectricTestRunner::class)
class AdActivityScreenTest {
    private class Listener : ShowListener {
        val heard = CopyOnWriteArrayList<String>()
        override fun onShowFailed(adInfo: TormeraAdInfo?, error: ShowError) { heard += "failed ${error.type}" }
        override fun onShowImpression(adInfo: TormeraAdInfo) { heard += "impression" }
        override fun onShowCompleted(adInfo: TormeraAdInfo) { heard += "completed" }
        override fun onUserEarnedReward(adInfo: TormeraAdInfo, reward: TormeraReward) { heard += "reward" }
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    private val listener = Listener()
    private lateinit var screen: ActivityController<AdActivity>

    @After
    fun tearDown() {
        // An ad screen left open would keep its timers running into the next test.
        if (::screen.isInitialized && !screen.get().isDestroyed) screen.pause().stop().destroy()
        TormeraAds.cleanup()
    }

    /** Shows the stored rewarded ad and starts the ad activity that the show asked for. */
    private fun showRewardedAd() {
        // The ad screen animates for as long as it plays, so the test moves the compose clock itself.
        compose.mainClock.autoAdvance = false
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val sdk = initializedSdk(host)
        sdk.networkMonitor.state = NetworkMonitor.State(NetworkType.WIFI, true)
        TormeraAds.showRewarded(host, listener, emptyMap())
        awaitMainFor { shadowOf(host).peekNextStartedActivity() != null }
        screen = Robolectric.buildActivity(AdActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        awaitShown("adFullscreenArea_AdActivity")
        // The page's player reports that playback started (it runs no script under Robolectric); this
        // stops the unresponsive-player timer, which would otherwise close the ad after 10 s.
        screen.get().viewModel.onScroll(1f, 10f)
    }

    // Unmerged: a tag on an image inside a clickable (the info button) is not in the merged tree.
    private fun shown(tag: String) = runCatching { compose.onNodeWithTag(tag, useUnmergedTree = true).assertExists() }.isSuccess

    private fun awaitShown(tag: String) = compose.awaitAdvancing { shown(tag) }

    private fun awaitText(text: String) = compose.awaitAdvancing { runCatching { compose.onNodeWithText(text).assertExists() }.isSuccess }

    /** The end screen's button: buy for an in-app purchase ad, install for a target app ad. */
    private fun awaitEndScreen(vararg tags: String = arrayOf("endScreenBuyButton_AdActivity", "endScreenInstallButton_AdActivity")) =
        compose.awaitAdvancing { tags.any { shown(it) } }

    @Test
    fun showsTheStoredAdWithItsControls() {
        showRewardedAd()

        assertTrue(shown("mraidView_TormeraAd"))
        assertTrue(shown("infoButton_AdActivity"))
        // The stand-in's config mutes playback by default, so the button offers to unmute.
        awaitShown("playbackUnmuteButton_AdActivity")
        assertFalse(shown("playbackSkipButton_AdActivity"))
        assertEquals(listOf("impression"), listener.heard)
    }

    @Test
    fun skipAndBackAfterTheDelayAskBeforeTheRewardIsLost() {
        showRewardedAd()
        // Back before the skip delay does nothing.
        screen.get().onBackPressedDispatcher.onBackPressed()
        assertFalse(screen.get().viewModel.overlayShown.value)

        awaitShown("playbackSkipButton_AdActivity")
        compose.onNodeWithTag("playbackSkipButton_AdActivity").performClick()
        awaitText("Lose your reward?")
        compose.onNodeWithText("Continue watching").performClick()
        compose.awaitAdvancing { !screen.get().viewModel.overlayShown.value }
        assertFalse(screen.get().viewModel.isEnded.value)

        screen.get().onBackPressedDispatcher.onBackPressed()
        awaitText("Close and lose reward")
        compose.onNodeWithText("Close and lose reward").performClick()
        compose.awaitAdvancing { screen.get().viewModel.isEnded.value || screen.get().isFinishing }
        screen.pause().stop().destroy()
        awaitMainFor { listener.heard.size > 1 }
        assertFalse("reward" in listener.heard)
    }

    @Test
    fun muteTogglesThePlayerSound() {
        showRewardedAd()
        awaitShown("playbackUnmuteButton_AdActivity")

        compose.onNodeWithTag("playbackUnmuteButton_AdActivity").performClick()
        awaitShown("playbackMuteButton_AdActivity")
        assertEquals(false, screen.get().viewModel.isMuted.value)

        compose.onNodeWithTag("playbackMuteButton_AdActivity").performClick()
        awaitShown("playbackUnmuteButton_AdActivity")
        assertEquals(true, screen.get().viewModel.isMuted.value)
    }

    @Test
    fun theEndScreenShowsWhenPlaybackEndsAndItsCloseButtonClosesTheAd() {
        showRewardedAd()

        // The player reports the end of playback.
        screen.get().viewModel.onClick()
        awaitEndScreen()
        assertFalse(shown("playbackSkipButton_AdActivity"))

        // The close button shows after the stand-in's 3 s close delay and closes the ad.
        awaitEndScreen("endScreenCloseButton_AdActivity")
        compose.onNodeWithTag("endScreenCloseButton_AdActivity").performClick()
        awaitMainFor { screen.get().isFinishing }
        screen.pause().stop().destroy()
        awaitMainFor { "completed" in listener.heard }
        assertEquals(listOf("impression", "reward", "completed"), listener.heard)
    }
}
