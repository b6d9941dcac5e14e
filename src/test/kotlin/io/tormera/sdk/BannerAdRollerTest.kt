package io.tormera.sdk

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.google.gson.Gson
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A banner created through the facade shows an ad from storage and reports it; the rules that
 * decide whether banners may show at all, and when the next ad rolls; a tap offline hears that
 * nothing is shown.
 */
@RunWith(RobolectricTestRunner::class)
class BannerAdRollerTest {
    private class Listener : AdViewListener {
        val heard = mutableListOf<String>()
        override fun onShowImpression(adInfo: TormeraAdInfo) { heard += "impression ${adInfo.adId}" }
        override fun onShowFailed(adInfo: TormeraAdInfo?, error: ShowError) { heard += "failed ${error.type}" }
    }

    private lateinit var activity: Activity
    private lateinit var sdk: AdManager

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        sdk = initializedSdk(activity)
    }

    @After
    fun tearDown() {
        // The meta is held process-wide, and the next test's init may report success before its
        // manifest replaces it, so a test's own meta must not outlive it.
        meta("{}")
        TormeraAds.cleanup()
    }

    /** Shows a banner created through the facade, online, until its first ad is reported. */
    private fun showBanner(listener: Listener): TormeraAdView {
        sdk.setConnected(true)
        val banner = TormeraAds.createBanner(activity, listener)!!
        activity.setContentView(FrameLayout(activity).apply { addView(banner) })
        banner.show(activity)
        awaitMainFor { listener.heard.isNotEmpty() }
        return banner
    }

    /** Sets the manifest's meta as a manifest sync does. */
    private fun meta(json: String) = CurrentValueHolder.getInstance().accept(Gson().fromJson(json, AdConfig::class.java))

    @Test
    fun createdBannerShowsAStoredAdAndReportsTheImpression() {
        val listener = Listener()
        val banner = showBanner(listener)

        // Unloaded in-app products are not picked, so the stand-in's store ad fills the banner.
        assertEquals(listOf("impression ad-interstitial-1"), listener.heard)
        assertEquals(View.VISIBLE, banner.visibility)
        assertEquals("Stand-in Puzzle", banner.findViewById<TextView>(R.id.pg_banner_product_name_tv)!!.text)

        banner.hide()
        assertEquals(View.GONE, banner.visibility)
        assertFalse(sdk.bannerAdRoller.rollingActive.get())
    }

    @Test
    fun bannersShowOnlyInAConnectivityModeTheMetaAllows() {
        val listener = Listener()
        TormeraAds.createBanner(activity, listener)!!
        val roller = sdk.bannerAdRoller

        sdk.setConnected(true)
        assertTrue(roller.arePreconditionsValid())
        meta("""{"playback_online_enabled": false}""")
        assertFalse(roller.arePreconditionsValid())

        // Offline counts only the offline flag, which is unset (allowed) until the meta says false.
        sdk.setConnected(false)
        assertTrue(roller.arePreconditionsValid())
        meta("""{"playback_online_enabled": false, "playback_offline_enabled": false}""")
        assertFalse(roller.arePreconditionsValid())

        assertEquals(listOf("failed ONLINE_ADS_DISABLED", "failed OFFLINE_ADS_DISABLED"), listener.heard)
    }

    @Test
    fun aBannerShownAgainWaitsOneRollIntervalForItsNextAd() {
        val listener = Listener()
        val banner = showBanner(listener)

        // Only the roller's first roll is immediate; a restart waits out the interval.
        banner.hide()
        banner.show(activity)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, listener.heard.size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(sdk.bannerAdRoller.rollIntervalMs))
        awaitMainFor { listener.heard.size == 2 }
        assertEquals(listOf("impression ad-interstitial-1", "impression ad-interstitial-1"), listener.heard)
    }

    @Test
    fun aBannerCreatedAfterEveryBannerWasDestroyedRollsAgain() {
        showBanner(Listener()).destroy()

        // The roller's first roll is spent, so the new banner's first ad comes after one interval.
        val listener = Listener()
        val banner = TormeraAds.createBanner(activity, listener)!!
        activity.setContentView(FrameLayout(activity).apply { addView(banner) })
        banner.show(activity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(sdk.bannerAdRoller.rollIntervalMs))
        awaitMainFor { listener.heard.isNotEmpty() }
        assertEquals(listOf("impression ad-interstitial-1"), listener.heard)
    }

    @Test
    fun aBannerTappedOfflineTellsItsCallerThatNothingIsShown() {
        showBanner(Listener())
        sdk.setConnected(false)
        val results = mutableListOf<PermissionResult>()
        sdk.bannerAdRoller.monetizationController!!.show(activity, GestureType.TAP, ClickSource.CTA_BANNER) { results += it }
        awaitMainFor { results.isNotEmpty() }
        assertEquals(listOf(PermissionResult.Unavailable), results)
    }
}
