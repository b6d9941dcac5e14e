/*
 * Starts an interstitial so that AdActivityRegistry holds the ad's communication, then launches
 * BrowserActivity with that registry key and a page url. It checks that the WebView found in the
 * window loaded the url. The compose rule only controls the clock, with auto-advance off.
 */
package io.tormera.sdk

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.tormera.sdk.open.ads.BrowserActivity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.After
import org.junit.Rule
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The in-app browser of a showing ad loads the page it is given.
 */
@RunWith(RobolectricTestRunner::class)
class BrowserActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun tearDown() = TormeraAds.cleanup()

    /**
     * Depth-first search of the view tree that returns the first WebView, or null when there is
     * none.
     */
    private fun View.webView(): WebView? = when (this) {
        is WebView -> this
        is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).webView() }
        else -> null
    }

    @Test
    fun theBrowserOfAShowingAdLoadsItsUrl() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val sdk = initializedSdk(activity)
        sdk.setConnected(true)
        // The show registers the ad's communication before its activity starts.
        TormeraAds.showInterstitial(activity, object : ShowListener {
            // Any show failure is thrown, so a show that could not start fails the test.
            override fun onShowFailed(adInfo: TormeraAdInfo?, error: ShowError) = throw error
            override fun onShowImpression(adInfo: TormeraAdInfo) {}
            override fun onShowCompleted(adInfo: TormeraAdInfo) {}
            override fun onUserEarnedReward(adInfo: TormeraAdInfo, reward: TormeraReward) {}
        })
        // single() below fails unless exactly one communication is registered.
        awaitMainFor { AdActivityRegistry.communications.isNotEmpty() }

        val intent = Intent(ApplicationProvider.getApplicationContext(), BrowserActivity::class.java)
            .putExtra("BROWSER_URL_EXTRA", "https://example.invalid/privacy")
            .putExtra("AD_ACTIVITY_ID_INTENT_KEY", AdActivityRegistry.communications.keys.single())
        // The page's loading spinner animates for ever: frames advance only when asked.
        compose.mainClock.autoAdvance = false
        // use() closes the scenario even when an assertion fails.
        ActivityScenario.launch<BrowserActivity>(intent).use { scenario ->
            var webView: WebView? = null
            // onActivity runs on the main thread, and the loop retries until the WebView is in the
            // view tree.
            awaitMainFor { scenario.onActivity { webView = it.window.decorView.webView() }; webView != null }
            // lastLoadedUrl is what Robolectric's WebView shadow recorded from loadUrl.
            assertEquals("https://example.invalid/privacy", shadowOf(webView).lastLoadedUrl)
        }
    }
}
