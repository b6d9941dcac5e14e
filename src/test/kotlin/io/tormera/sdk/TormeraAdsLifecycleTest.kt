/*
 * Tests what the SDK reports and keeps across its lifecycle through the TormeraAds facade, and one
 * test drives AdSegmentController directly against a fake ad store. That test walks one surfaced
 * ad through its asset states, a show opportunity, a pending purchase and a loss of connection,
 * calling evaluate after each change. Network observers registered before initialize are held and
 * told the current connectivity once it completes. Cleanup must stop polling and billing and clear
 * the activity registry, so that initialize can run again.
 */
package io.tormera.sdk

import io.tormera.sdk.TormeraAdsInitializeTest.Companion.awaitMain
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Capabilities, network observers and cleanup through the facade.
 */
@RunWith(RobolectricTestRunner::class)
class TormeraAdsLifecycleTest : StandInTest() {
    @Test
    fun capabilitiesReportTheStateAndReasonOfTheSurfacedAd() {
        initialize()
        // The stand-in surfaces one rewarded ad that sells a product; without billing its offers
        // never load, so the segment is not ready and says why.
        val capabilities = TormeraAds.getCapabilities(activity)
        assertEquals("not_ready", capabilities.segmentControlState)
        assertNotNull(capabilities.segmentControlReason)
    }

    @Test
    fun segmentStateFollowsTheReadyAdsAndTheShowOpportunity() = runBlocking {
        val ads = mutableListOf<Advertising>()
        val monitor = NetworkMonitor(TaggedLogger("test"), Dispatchers.Unconfined)
        monitor.state = NetworkMonitor.State(NetworkType.WIFI, true)
        var iapPending = false
        // The store lambda builds a fake over the same list each time, so edits to ads show up in
        // the next evaluate. The pending purchase is read from the local flag.
        val controller = AdSegmentController(monitor, { FakeAdStore(ads) }, { iapPending }, Dispatchers.IO)

        // With no ads there is nothing to apply.
        assertEquals(SegmentControlState.NOT_NEEDED, controller.evaluate().segmentControlState)
        ads += surfaced("a", Advertising.Asset.Empty)
        // A surfaced ad with an empty asset is still loading. An error asset counts as a failed
        // load, and a path asset as ready and waiting for a show.
        assertEquals(SegmentControlReason.ASSET_LOADING, controller.evaluate().segmentControlReason)
        ads[0] = surfaced("a", Advertising.Asset.Error("404"))
        assertEquals(SegmentControlReason.ASSET_LOAD_FAILED, controller.evaluate().segmentControlReason)
        ads[0] = surfaced("a", Advertising.Asset.Path("/a.html"))
        assertEquals(SegmentControlReason.AWAITING_SHOW_OPPORTUNITY, controller.evaluate().segmentControlReason)

        // A show opportunity applies the segment until the session is saved.
        val opportunity = AdFlowSource.AutomaticAdFlowSource
        // An automatic show gets an applied segment, while a manual flow for a gem product gets
        // none.
        assertEquals(SegmentControlState.APPLIED, controller.fetchSession(opportunity)?.segmentControlState)
        assertNull(controller.fetchSession(AdFlowSource.ManualAdFlowSource("gem")))
        controller.saveSession(opportunity)
        // After the session is saved, the same ready ad reads as not ready.
        assertEquals(SegmentControlState.NOT_READY, controller.evaluate().segmentControlState)

        iapPending = true
        // A pending purchase outranks the ready ad.
        assertEquals(SegmentControlState.NOT_NEEDED_IAP_PENDING, controller.evaluate().segmentControlState)
        monitor.state = NetworkMonitor.State(null, false)
        // Going offline gives NOT_NEEDED even while the purchase is still pending.
        assertEquals(SegmentControlState.NOT_NEEDED, controller.evaluate().segmentControlState)
    }

    @Test
    fun networkObserversAreHeldUntilInitializeCompletes() {
        val early = Observer()
        TormeraAds.registerNetworkObserver(activity, early)
        // Before initialize the observer is held and hears nothing.
        assertTrue(early.heard.isEmpty())

        initialize()
        awaitMain { early.heard.isNotEmpty() }
        val connected = SdkSingletons.getDataSource(activity).state.isConnected
        // The observer gets exactly one call, with the connectivity that the data source holds.
        assertEquals(listOf(connected), early.heard)

        val late = Observer()
        TormeraAds.registerNetworkObserver(activity, late)
        // A late observer hears the current state at once, with no wait on the main looper.
        assertEquals(listOf(connected), late.heard)
    }

    @Test
    fun cleanupStopsTheSdkAndInitializeWorksAgain() {
        initialize()
        // The controller is kept from before cleanup, so its parts can be checked once the facade
        // drops it.
        val manager = TormeraAds.controller!!

        TormeraAds.cleanup()

        assertNull(TormeraAds.controller)
        assertNull(manager.manifestSynchronizer.pollingJob)
        assertNull(manager.inAppPurchaseManager.billingConnection.billingClient)
        assertTrue(AdActivityRegistry.communications.isEmpty())
        // After cleanup a fresh initialize succeeds instead of reporting GAME_ALREADY_INITIALIZED.
        assertEquals(listOf<Any>("initialized"), initialize().heard)
    }

    /**
     * A copy-on-write list is read by the test while notifications add to it.
     */
    private class Observer : NetworkObserver {
        val heard = CopyOnWriteArrayList<Boolean>()
        override fun onNetworkChange(isConnected: Boolean) { heard += isConnected }
    }

    private class FakeAdStore(private val ads: List<Advertising>) : AssetManager {
        /**
         * Claimed rewards are the same list as all rewards, none are pending, and the writes do
         * nothing.
         */
        override fun getRewards(): List<Advertising> = ads
        override fun getPendingRewards(): List<Advertising> = emptyList()
        override fun getClaimedRewards(): List<Advertising> = ads
        override suspend fun saveRewards(list: List<Advertising>) {}
        override suspend fun removeRewards(list: List<Advertising>) {}
        override suspend fun clearRewards() {}
        override fun stop() {}
    }

    /**
     * Builds an MRAID ad with no target app or purchase, set to surface, in which only the id and
     * the asset vary.
     */
    private fun surfaced(id: String, asset: Advertising.Asset) = Advertising(
        id = id,
        type = Advertising.AdType.MRAID,
        contentType = "text/html",
        duration = 10,
        source = AdvertisingSource("/a.html", "/a.html", "/a.html"),
        tracker = AdvertisingTracker(
            mutableListOf(), mutableListOf(), mutableListOf(), mutableListOf(), mutableListOf(),
            mutableListOf(), mutableListOf(), mutableListOf(), mutableListOf(), mutableListOf(),
        ),
        config = AdvertisingConfig(0.0, null, null, false),
        auction = AdvertisingAuction(0.0, 0, "test"),
        targetApp = null,
        inAppPurchase = null,
        campaignId = null,
        isOutdated = false,
        shouldSurface = true,
        asset = asset,
    )

    private fun initialize(): TormeraAdsInitializeTest.Listener {
        val listener = TormeraAdsInitializeTest.Listener()
        TormeraAds.initialize(activity, BackendStandIn.API_KEY, listener)
        awaitMain { listener.heard.isNotEmpty() }
        return listener
    }
}
