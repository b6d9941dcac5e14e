package io.tormera.sdk

import io.tormera.sdk.TormeraAdsInitializeTest.Companion.awaitMain
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Dynamic purchases, game and custom events through the facade against the backend stand-in:
 * events are held until initialize, stored, and uploaded by priority; the manifest's allow-list and priorities drop events.
 */
@RunWith(RobolectricTestRunner::class)
class TormeraAnalyticsTest : StandInTest() {
    @Test
    fun aCustomEventSentBeforeInitializeIsStoredThenUploadedAtOnceByItsPriority() {
        TormeraAnalytics.sendEvent("mediation_ad_revenue", hashMapOf("revenue" to "0.02"))
        initialize()

        // HIGHEST (a mediation event), so it goes to the priority endpoint with the device ids.
        val batch = awaitUpload("mediation_ad_revenue")
        assertTrue(batch, "/api/v1/analytics/priority/" in batch)
        assertTrue(batch, "\"revenue\":\"0.02\"" in batch && "\"gaid\"" in batch && "\"time_since_init\"" in batch)
        // Removed once sent.
        awaitMain { stored().none { it.name == "mediation_ad_revenue" } }
    }

    @Test
    fun aBurstOfEventsIsSentInFullWithNothingHappeningAfterIt() {
        initialize()
        TormeraAnalytics.sendEvent("mediation_ad_revenue", hashMapOf("revenue" to "0.03"))
        TormeraAds.track(GameProgressionEvent.SegmentStart("level-4"))
        TormeraAnalytics.sendGameEvent("segment_end", "{\"name\":\"level-4\"}")
        TormeraAds.reportDynamicPurchase(TormeraPurchasedProduct("coin_bundle", "GPA.4", "token-4", 1))

        for (name in listOf("mediation_ad_revenue", "segment_start", "segment_end", "dynamic_product_report_failed")) {
            awaitUpload(name)
        }
    }

    @Test
    fun gameEventsGoOutAtMediumPriority() {
        initialize()
        TormeraAds.track(GameProgressionEvent.SegmentStart("level-1", root = "world-1"))
        val segment = awaitUpload("segment_start")
        assertTrue(segment, "\"name\":\"level-1\"" in segment && "\"root\":\"world-1\"" in segment)

        awaitSent()
        TormeraAnalytics.sendGameEvent("web_shop_open", "{\"product_id\":\"p-1\",\"during_ad\":\"true\"}")
        // A web-shop event from the game is never during an ad.
        val webShop = awaitUpload("web_shop_open")
        assertTrue(webShop, "\"product_id\":\"p-1\"" in webShop && "\"during_ad\":\"false\"" in webShop)
    }

    @Test
    fun aDynamicPurchaseIsReportedAsOfferedOrAsFailedWithoutAGameProductId() {
        TormeraAds.setAccountIdentifier("account-9")
        initialize()
        TormeraAds.reportDynamicPurchase(
            TormeraPurchasedProduct(
                "gem_pack_small", "GPA.1", "token-1", 2, status = TormeraPurchaseStatus.PURCHASED,
                price = 4.5, gameProductId = "gems_100",
            )
        )
        val offered = awaitUpload("dynamic_product_offered")
        for (part in listOf(
            "\"game_product_id\":\"gems_100\"", "\"state\":\"purchased\"", "\"quantity\":\"2\"",
            "\"formatted_price\":\"4.50\"", "\"account_identifier\":\"account-9\"",
        )) {
            assertTrue("$part in $offered", part in offered)
        }
        awaitSent()
        TormeraAds.reportDynamicPurchase(TormeraPurchasedProduct("coin_bundle", "GPA.2", "token-2", 1))
        val failed = awaitUpload("dynamic_product_report_failed")
        assertTrue(failed, "\"reason\":\"game_product_id_missing\"" in failed && "\"product_id\":\"coin_bundle\"" in failed)
    }

    @Test
    fun lowestEventsWaitForABatchAndTheManifestRulesDropEvents() {
        initialize()
        // LOWEST: stored without device ids and held back until the batch limit or timeout.
        TormeraAnalytics.sendEvent("mediation_load_attempt")
        val held = awaitStored("mediation_load_attempt")
        assertEquals(EventPriority.LOWEST, held.priority)
        assertFalse(held.payload, "\"gaid\"" in held.payload)

        // Not on the allow-list: dropped.
        TormeraAnalytics.sendEvent("level_cleared")
        // A new manifest makes one event IGNORE and raises the held one.
        useMeta("\"events_priority\": {\"high\": [\"mediation_load_attempt\"], \"ignore\": [\"mediation_hidden\"]}")
        TormeraAnalytics.sendEvent("mediation_hidden")
        // Stored rows take the manifest's priorities again: raised, given the ids, and sent.
        awaitSent()
        runBlocking { SdkSingletons.getSdkCore(activity).analytics.clearSessions() }
        val raised = awaitUpload("mediation_load_attempt")
        assertTrue(raised, "/api/v1/analytics/priority/" in raised && "\"gaid\"" in raised)
        // External analytics switched off: nothing is tracked.
        useMeta("\"is_external_analytics_enabled\": false")
        TormeraAnalytics.sendEvent("mediation_show_failed")
        // A later event, stored in order after the dropped ones.
        awaitSent()
        TormeraAds.reportDynamicPurchase(TormeraPurchasedProduct("coin_bundle", null, "token-3", 1))
        awaitUpload("dynamic_product_report_failed")

        for (dropped in listOf("level_cleared", "mediation_hidden", "mediation_show_failed")) {
            assertTrue(dropped, uploads(dropped).isEmpty() && stored().none { it.name == dropped })
        }
    }

    @Test
    fun aSegmentBoundaryRaisedToHighestSendsTheHeldLowestBatchToTheAnalyticsEndpoint() {
        initialize()
        TormeraAnalytics.sendEvent("mediation_load_attempt")
        awaitStored("mediation_load_attempt")
        useMeta("\"events_priority\": {\"high\": [\"segment_start\"]}")
        awaitSent()
        TormeraAds.track(GameProgressionEvent.SegmentStart("level-2"))

        assertTrue(awaitUpload("segment_start").startsWith("POST /api/v1/analytics/priority/ "))
        val batch = awaitUpload("mediation_load_attempt")
        assertTrue(batch, batch.startsWith("POST /api/v1/analytics/ ") && "\"gaid\"" !in batch)
    }

    private fun useMeta(json: String) {
        val meta = SdkSingletons.gson.fromJson(
            "{\"app_id\": \"stand-in-app\", \"external_analytics_events\": ${(ConfigProvider.defaultEvents + "segment_start").map { "\"$it\"" }}, $json}",
            AdConfig::class.java,
        )
        SdkSingletons.getStorageRepository(activity).advertiserStore.accept(meta)
    }

    private fun initialize() {
        val listener = TormeraAdsInitializeTest.Listener()
        TormeraAds.initialize(activity, BackendStandIn.API_KEY, listener)
        awaitMain { listener.heard.isNotEmpty() }
        assertEquals(listOf<Any>("initialized"), listener.heard)
        // Each initialize fetches the manifest once, after it when a stored one is used: wait until
        // it is applied, so that it does not later replace a test's own meta.
        awaitMain { (syncIds() - applied).isNotEmpty() }
        applied += syncIds()
        awaitSent()
    }

    /** Waits until every row but the held LOWEST ones is sent, and the sync that sent them has ended. */
    private fun awaitSent() {
        awaitMain { stored().all { it.priority == EventPriority.LOWEST } }
        Thread.sleep(300)
    }

    /** The ids of the manifest_data_sync_success events stored or uploaded so far. */
    private fun syncIds(): Set<String> = stored().filter { it.name == SYNCED }.map { it.id }.toSet() +
        BackendStandIn.lines.flatMap { line -> Regex("\"id\":\"([^\"]+)\",\"event_type\":\"$SYNCED\"").findAll(line).map { it.groupValues[1] } }

    private fun stored(): List<AnalyticEvent> = runBlocking { SdkSingletons.getSdkCore(activity).analytics.loadSessions() }

    private fun awaitStored(name: String): AnalyticEvent {
        awaitMain { stored().any { it.name == name } }
        return stored().first { it.name == name }
    }

    private fun uploads(name: String): List<String> =
        BackendStandIn.lines.drop(seen).filter { "analytics" in it && "\"event_type\":\"$name\"" in it }

    private fun awaitUpload(name: String): String {
        awaitMain { uploads(name).isNotEmpty() }
        return uploads(name).first()
    }

    companion object {
        private const val SYNCED = "manifest_data_sync_success"

        /** The manifest applications that earlier tests waited for. */
        private val applied = HashSet<String>()
    }
}
