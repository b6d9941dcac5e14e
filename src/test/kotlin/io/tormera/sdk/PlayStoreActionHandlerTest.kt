/*
 * Tests how an ad's store action opens. PlayStoreActionHandler sends a view intent for the target
 * app's listing, trying the store app first and then a web listing, and reports the outcome to an
 * ActionCallback. The first test runs the whole path, from an initialized SDK's banner click to
 * the started intent. The second stubs the package manager so that only a browser can resolve
 * links, then removes that browser. The last test covers ClickUrlTemplateResolver, which fills the
 * macros in a web-shop URL, and TormeraAds.cleanup after each test drops the SDK state the banner
 * test builds.
 */
package io.tormera.sdk

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.content.ComponentName
import android.view.View
import android.widget.FrameLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** An ad of the given store app, as the manifest mapping builds it. */
internal fun targetAppAd(id: String, packageName: String, inAppPurchase: PurchaseProduct? = null) = Advertising(
    id, Advertising.AdType.MRAID, "text/html", 10,
    AdvertisingSource("https://ads.invalid/a.html", "https://ads.invalid/a.html", "https://ads.invalid/a.html"),
    AdvertisingTracker(mutableListOf(), mutableListOf(), mutableListOf(), mutableListOf(), mutableListOf(),
        mutableListOf(), mutableListOf(), mutableListOf(), mutableListOf(), mutableListOf()),
    AdvertisingConfig(1.0, null, null, false), AdvertisingAuction(1.0, 1, "test"),
    TargetApp(packageName, "Puzzle", null), inAppPurchase, "campaign-$id", false, true, Advertising.Asset.Empty,
)

/**
 * A banner's install button opens the store listing by intent; the fallback and error branch
 * of the store handler; the web-shop URL macro rules.
 */
@RunWith(RobolectricTestRunner::class)
class PlayStoreActionHandlerTest {
    // Records onFinished as "finished" and each error as its text, in call order.
    private class Callback : ActionCallback {
        val heard = mutableListOf<String>()
        override fun onFinished() { heard += "finished" }
        override fun onError(error: String) { heard += error }
    }

    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    // Each call uses a new handler and callback and shows a rewarded wrapper around an ad of
    // com.example.puzzle.
    private fun open(): Callback = Callback().also {
        PlayStoreActionHandler(TaggedLogger("test"))
            .showAd(RewardedAdWrapper("reward-1", targetAppAd("ad-1", "com.example.puzzle")), activity, it)
    }

    @After
    fun tearDown() = TormeraAds.cleanup()

    @Test
    fun theBannersInstallButtonOpensTheStoreListingOfItsTargetApp() {
        val sdk = initializedSdk(activity)
        sdk.setConnected(true)
        val shown = mutableListOf<String>()
        val banner = TormeraAds.createBanner(activity, object : AdViewListener {
            override fun onShowImpression(adInfo: TormeraAdInfo) { shown += adInfo.adId }
            // A failed show throws the error, so the test fails at once instead of waiting for the
            // impression until it times out.
            override fun onShowFailed(adInfo: TormeraAdInfo?, error: ShowError) = throw error
        })!!
        activity.setContentView(FrameLayout(activity).apply { addView(banner) })
        banner.show(activity)
        // The impression arrives only through the main looper, so the click waits until the banner
        // has reported it.
        awaitMainFor { shown.isNotEmpty() }

        banner.findViewById<View>(R.id.pg_banner_cta_fl)!!.performClick()
        var intent: Intent? = null
        awaitMainFor { intent = shadowOf(activity).nextStartedActivity; intent != null }
        assertEquals(Intent.ACTION_VIEW, intent!!.action)
        assertEquals("market://details?id=com.example.standin.puzzle", intent!!.dataString)
    }

    @Test
    fun withoutAStoreAppTheWebListingOpensAndWithoutABrowserTheCallbackHearsTheError() {
        val app = shadowOf(activity.application)
        // With activity checking on, starting an intent that no registered activity matches fails
        // instead of being recorded.
        app.checkActivities(true)
        val browser = ComponentName("com.example.browser", "Browser")
        shadowOf(activity.packageManager).apply {
            addActivityIfNotPresent(browser)
            addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        }
        val callback = open()
        // No activity handles the market scheme, so the handler falls back to the https listing,
        // which the browser takes, and the callback hears only finished.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.puzzle", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals(listOf("finished"), callback.heard)

        shadowOf(activity.packageManager).removeActivity(browser)
        // Without the browser no intent resolves: the callback hears activity_not_found and
        // nothing is started.
        assertEquals(listOf("activity_not_found"), open().heard)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun webShopUrlMacrosAreFilledEncodedOrRawAndAMissingValueGivesNoUrl() {
        val resolver = ClickUrlTemplateResolver(userIdentifier = { "player 7" }, language = { "en-US" })
        // Macros may be written raw or percent-encoded in either letter case. Values are
        // URL-encoded, so the space becomes %20 and the plus becomes %2B.
        assertEquals(
            "https://shop.invalid/?u=player%207&l=en-US&c=click%2B1",
            resolver.resolveRewardUrl("https://shop.invalid/?u={client_user_id}&l=%7Blocale%7D&c=%7bclick_id%7D", "click+1"),
        )
        assertNull(resolver.resolveRewardUrl(null, "click-1"))
        // A macro whose value is missing gives no URL at all rather than a URL with a blank in it.
        assertNull(ClickUrlTemplateResolver(userIdentifier = { null }).resolveRewardUrl("https://shop.invalid/?u={client_user_id}", "c"))
        // A URL without macros comes back unchanged, even with a null click id.
        assertEquals("https://shop.invalid/", ClickUrlTemplateResolver(userIdentifier = { null }).resolveRewardUrl("https://shop.invalid/", null))
    }
}
