/*
 * Tests the SDK's purchase path after a real initialize against BackendStandIn: buying from an ad,
 * completing a purchase flow, confirming purchases, dropping refused records and refreshing
 * product details on reconnection. play() puts a PlayAnswers into the manager's billingConnection,
 * so it must run before the action under test, and the fake's fields decide the answers. awaitMain
 * pumps the main looper until a condition holds, because the SDK calls its listeners on Main. The
 * companion builds the shared fixtures: gemPack, its ad, purchases and product details.
 */
package io.tormera.sdk

import android.app.Activity
import android.os.Looper
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.AlternativeBillingOnlyAvailabilityListener
import com.android.billingclient.api.AlternativeBillingOnlyInformationDialogListener
import com.android.billingclient.api.AlternativeBillingOnlyReportingDetailsListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingConfigResponseListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.ExternalOfferAvailabilityListener
import com.android.billingclient.api.ExternalOfferInformationDialogListener
import com.android.billingclient.api.ExternalOfferReportingDetailsListener
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.InAppMessageParams
import com.android.billingclient.api.InAppMessageResponseListener
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.google.gson.Gson
import io.tormera.sdk.internal.monitor.AppStateMonitor
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Purchases, purchase observers and confirmation on the billing objects that initialize builds. Under Robolectric no Play Store answers;
 * where a test needs an answer, [PlayAnswers] gives the one the test sets, as Play's billing service would.
 */
@RunWith(RobolectricTestRunner::class)
class InAppPurchaseManagerTest {
    /** The test's Play billing service: answers only what a test sets, and records the calls. */
    class PlayAnswers : BillingClient() {
        /**
         * A CopyOnWriteArrayList, because billing calls may append from SDK threads while the test
         * thread reads it.
         */
        val calls = CopyOnWriteArrayList<String>()
        /**
         * Drives isReady and getConnectionState. A test sets it false so the next breath finds
         * billing disconnected, and startConnection sets it back to true.
         */
        var connected = true
        /**
         * Every queryProductDetailsAsync answers with this list, whatever products were asked for.
         */
        var details: List<ProductDetails> = emptyList()
        /**
         * Used only by the type-based history query. The params-based overload always answers OK.
         */
        var historyCode = BillingResponseCode.OK
        /**
         * Codes for successive acknowledge calls, taken from the front. Once the queue is empty,
         * acknowledge answers OK. With SERVICE_UNAVAILABLE queued, the first acknowledge fails and
         * the second succeeds.
         */
        val acknowledgeCodes = ArrayDeque<Int>()

        /**
         * Connection succeeds synchronously: the listener is called before startConnection
         * returns.
         */
        override fun startConnection(listener: BillingClientStateListener) {
            calls += "connect"
            connected = true
            listener.onBillingSetupFinished(result(BillingResponseCode.OK))
        }
        override fun isReady() = connected
        /**
         * The token is recorded with the call, so confirmCalls shows which purchase each
         * acknowledge was for.
         */
        override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
            calls += "acknowledge ${params.purchaseToken}"
            listener.onAcknowledgePurchaseResponse(result(acknowledgeCodes.removeFirstOrNull() ?: BillingResponseCode.OK))
        }
        /**
         * Consume always answers OK and hands back the same token.
         */
        override fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
            calls += "consume ${params.purchaseToken}"
            listener.onConsumeResponse(result(BillingResponseCode.OK), params.purchaseToken)
        }
        override fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
            calls += "details"
            listener.onProductDetailsResponse(result(BillingResponseCode.OK), details)
        }
        /**
         * Records launch and answers OK, but no purchase follows from it. A test delivers the
         * purchase itself through onPurchasesUpdated.
         */
        override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
            calls += "launch"
            return result(BillingResponseCode.OK)
        }
        /**
         * Current purchases and the params-based history answer OK with empty lists, and are not
         * recorded in calls.
         */
        override fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) =
            listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), emptyList())
        override fun queryPurchasesAsync(type: String, listener: PurchasesResponseListener) =
            listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), emptyList())
        override fun queryPurchaseHistoryAsync(params: QueryPurchaseHistoryParams, listener: PurchaseHistoryResponseListener) =
            listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), emptyList())
        /**
         * Only this history overload is recorded. The reconnection test counts its entries to tell
         * that a connection's work has run to its end.
         */
        override fun queryPurchaseHistoryAsync(type: String, listener: PurchaseHistoryResponseListener) {
            calls += "history"
            listener.onPurchaseHistoryResponse(result(historyCode), emptyList())
        }
        override fun getBillingConfigAsync(params: GetBillingConfigParams, listener: BillingConfigResponseListener) =
            listener.onBillingConfigResponse(result(BillingResponseCode.OK), null)
        override fun endConnection() { connected = false }
        override fun getConnectionState() = if (connected) BillingClient.ConnectionState.CONNECTED else BillingClient.ConnectionState.DISCONNECTED
        /**
         * Every feature is reported unsupported.
         */
        override fun isFeatureSupported(feature: String) = result(BillingResponseCode.FEATURE_NOT_SUPPORTED)
        override fun showAlternativeBillingOnlyInformationDialog(a: Activity, l: AlternativeBillingOnlyInformationDialogListener) = unsupported()
        override fun showExternalOfferInformationDialog(a: Activity, l: ExternalOfferInformationDialogListener) = unsupported()
        override fun showInAppMessages(a: Activity, p: InAppMessageParams, l: InAppMessageResponseListener) = unsupported()
        /**
         * These listeners are never called, so anything waiting on them gets no answer.
         */
        override fun createAlternativeBillingOnlyReportingDetailsAsync(l: AlternativeBillingOnlyReportingDetailsListener) = Unit
        override fun createExternalOfferReportingDetailsAsync(l: ExternalOfferReportingDetailsListener) = Unit
        override fun isAlternativeBillingOnlyAvailableAsync(l: AlternativeBillingOnlyAvailabilityListener) = Unit
        override fun isExternalOfferAvailableAsync(l: ExternalOfferAvailabilityListener) = Unit
        override fun querySkuDetailsAsync(p: SkuDetailsParams, l: SkuDetailsResponseListener) = Unit

        /** The acknowledge and consume calls (initialize's own product loading queries details meanwhile). */
        fun confirmCalls() = calls.filter { it.startsWith("acknowledge") || it.startsWith("consume") }

        private fun unsupported() = result(BillingResponseCode.FEATURE_NOT_SUPPORTED)
    }

    private lateinit var activity: Activity
    private lateinit var manager: InAppPurchaseManager

    @Before
    fun setUp() {
        // BackendStandIn.use() runs before initialize, which then works against it.
        BackendStandIn.use()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var initialized = false
        // An initialization error is thrown as an AssertionError from the callback, so it surfaces
        // as a test failure instead of a silent wait.
        TormeraAds.initialize(activity, BackendStandIn.API_KEY, object : InitializationListener {
            override fun onInitialized() { initialized = true }
            override fun onInitializationError(error: InitError) = throw AssertionError(error.toString())
        })
        awaitMain { initialized }
        // The manager taken here is the one whose billingConnection play() later rewires.
        manager = TormeraAds.controller!!.inAppPurchaseManager
    }

    @After
    fun tearDown() = TormeraAds.cleanup()

    @Test
    fun theBuyButtonOfAnAdEndsUnpaidWhenNoPlayStoreAnswers() {
        // The click handler that the ad screen and the banner build for an ad that sells a product.
        val ad = Ad(AdType.INTERSTITIAL, "object-1", gemPackAd(), AdFlowSource.AutomaticAdFlowSource, null, emptyMap())
        // No PlayAnswers is installed in this test, so the billing client that initialize built
        // stays in place and gets no Play Store answer. The handler runs its work on
        // Dispatchers.IO.
        val buy = MonetizationActionHandler(TaggedLogger("test"), TormeraAds.controller!!.repository, ad, manager, Dispatchers.IO)
        val results = CopyOnWriteArrayList<PermissionResult>()

        // The result arrives later, so the test pumps Main until exactly one result is there. It
        // must be an error whose success flag is false.
        buy.trackClickAndOpen(activity, GestureType.TAP, null) { results += it }

        awaitMain { results.isNotEmpty() }
        val result = results.single()
        assertTrue(result.toString(), result is PermissionResult.Error && !result.success)
    }

    @Test
    fun aPaidPurchaseCompletesTheFlowAndReachesThePurchaseObservers() {
        // The details list holds gemPack's id, so the flow finds the product when it queries
        // details.
        val play = play().apply { details = listOf(details(gemPack.id)) }
        val heard = CopyOnWriteArrayList<TormeraPurchasedProduct>()
        TormeraAds.registerPurchaseObserver(object : PurchaseObserver {
            override fun onUserPurchasedProducts(products: List<TormeraPurchasedProduct>) { heard += products }
        })

        // run() suspends until the purchase ends. So it runs on IO through async and is awaited
        // later, which leaves the test thread free to pump Main.
        val flow = CoroutineScope(Dispatchers.IO).async { InAppPurchaseFlow(manager, gemPack, {}, null, activity).run() }
        // The update is delivered only after launch was recorded, so it answers the flow that was
        // launched.
        awaitMain { "launch" in play.calls }
        // Play's purchase update for the flow the SDK launched.
        manager.billingConnection.onPurchasesUpdated(result(BillingResponseCode.OK), mutableListOf(purchase(gemPack.id, "tok-1")))

        // The Success carries the orderId GPA.1, the token tok-1 and quantity 1, all read from the
        // purchase JSON.
        assertEquals(PermissionResult.Success("GPA.1", "tok-1", 1), runBlocking { flow.await() })
        awaitMain { heard.isNotEmpty() }
        val product = heard.single()
        // The observer must get one product with gemPack's id and tok-1, marked PURCHASED and
        // CONSUMABLE.
        assertEquals(listOf(gemPack.id, "tok-1", TormeraPurchaseStatus.PURCHASED, TormeraProductType.CONSUMABLE),
            listOf(product.id, product.purchaseToken, product.status, product.type))
    }

    @Test
    fun confirmingAConsumableAcknowledgesThenConsumesIt() {
        val play = play()

        // gem_pack_small is expected to be treated as consumable. Confirming it must acknowledge
        // first and then consume, and the record for tok-2 must reach DONE.
        TormeraAds.confirmPurchase(TormeraPurchasedProduct(gemPack.id, "GPA.1", "tok-2", 1))

        awaitMain { record("tok-2")?.state == ConfirmationStatus.DONE }
        assertEquals(listOf("acknowledge tok-2", "consume tok-2"), play.confirmCalls())
    }

    @Test
    fun aNonConsumableIsOnlyAcknowledgedAndARecoverableAnswerIsTriedAgain() {
        // One SERVICE_UNAVAILABLE is queued, so the first acknowledge fails and the retry answers
        // OK.
        val play = play().apply { acknowledgeCodes += BillingResponseCode.SERVICE_UNAVAILABLE }
        // remove_ads is stored as NON_CONSUMABLE, so confirming it must never consume. The
        // expected calls are two acknowledges and nothing else.
        runBlocking { manager.cache.storeItems(mapOf("remove_ads" to ProductType2.NON_CONSUMABLE)) }

        TormeraAds.confirmPurchase(TormeraPurchasedProduct("remove_ads", "GPA.2", "tok-3", 1))

        awaitMain { record("tok-3")?.state == ConfirmationStatus.DONE }
        assertEquals(listOf("acknowledge tok-3", "acknowledge tok-3"), play.confirmCalls())
    }

    @Test
    fun aRefusedAcknowledgementDropsTheRecordAndAMissingTokenReachesNoBilling() {
        // ITEM_NOT_OWNED is queued for tok-4. The record must be dropped rather than retried, so
        // exactly one acknowledge appears.
        val play = play().apply { acknowledgeCodes += BillingResponseCode.ITEM_NOT_OWNED }

        // The non-confirmed tokens before either call. Comparing them afterwards shows that
        // neither call leaves a record behind.
        val stored = manager.cache.get().nonConfirmedPurchases.keys.toSet()

        runBlocking { manager.processInAppPurchase(TormeraPurchasedProduct(gemPack.id, "GPA.4", "tok-4", 1)) }
        // A game bridge that builds the product from JSON can leave the token out.
        val noToken = Gson().fromJson("""{"id":"${gemPack.id}","quantity":1}""", TormeraPurchasedProduct::class.java)
        // Gson sets no purchaseToken from this JSON. Processing it must reach no billing call, so
        // confirmCalls stays at tok-4's single acknowledge.
        runBlocking { manager.processInAppPurchase(noToken) }

        assertEquals(listOf("acknowledge tok-4"), play.confirmCalls())
        assertEquals(stored, manager.cache.get().nonConfirmedPurchases.keys)
    }

    @Test
    fun productDetailsAreRefreshedOnAReconnectionOnlyAfterTwentyMinutes() {
        // A failing history query comes last in each connection's work, and is tried again on the next one.
        val play = play().apply { historyCode = BillingResponseCode.SERVICE_UNAVAILABLE }
        val fetcher = manager.productDetailsFetcher
        // Clears the cached entry of every ProductType before the loop.
        runBlocking { ProductType.values().forEach { manager.cache.clearKey(it) } }
        // A foreground state with connected Wi-Fi from the APP trigger, fed straight into
        // billingConnection's breathMonitor.
        val foreground = BreathState(BreathTrigger.APP, NetworkMonitor.State(NetworkType.WIFI, true),
            AppStateMonitor.State(AppStateMonitor.State.StateType.FOREGROUND, AppStateMonitor.State.Reason.OTHER))

        // Details fetched 19 minutes ago must not be refreshed, and details fetched 21 minutes ago
        // must be. At 21 minutes the stamp lies 1,260,000 ms in the past, beyond the 1,200,000 ms
        // of twenty minutes.
        for ((ageMinutes, refreshed) in listOf(19L to false, 21L to true)) {
            val stamp = System.currentTimeMillis() - ageMinutes * 60_000
            fetcher.lastUpdateTime = stamp
            // With the fake disconnected, the breath finds billing not ready.
            play.connected = false
            // The history count taken before notifying lets the wait end only after this
            // connection's history query, which comes last in its work.
            val histories = play.calls.count { it == "history" }
            manager.billingConnection.breathMonitor.notifyObservers(foreground)
            awaitMain { play.calls.count { it == "history" } > histories }
            // A lastUpdateTime that differs from the stamp means the details were fetched again.
            assertEquals("after $ageMinutes minutes", refreshed, fetcher.lastUpdateTime != stamp)
        }
    }

    private fun play() = PlayAnswers().also {
        // The manager's billingClient and its BillingQueries source are both pointed at the same
        // fake, so each billing call in these tests goes to it.
        manager.billingConnection.billingClient = it
        manager.billingConnection.billingSource = BillingQueries(it, TaggedLogger("PlayAnswers"))
    }

    /**
     * The non-confirmed record for a token, or null once it has been dropped or was never stored.
     */
    private fun record(token: String) = manager.cache.get().nonConfirmedPurchases[token]

    companion object {
        /** Runs the main looper until [condition] holds (the SDK calls its listeners on Main). */
        fun awaitMain(condition: () -> Boolean) {
            // Fails with timed out after 20 seconds. Each pass idles the main looper to run queued
            // callbacks, then sleeps 10 ms so background threads can move on.
            val end = System.currentTimeMillis() + 20_000
            while (!condition()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
        }

        /**
         * A consumable with one offer and one pricing phase: 990,000 micros in EUR, formatted as
         * €0.99.
         */
        internal val gemPack = ProductInfo("gem_pack_small", "Gem pack", null,
            listOf(InAppPurchaseOfferDetails(null, null, null, listOf(PricingPhaseDto("€0.99", 990_000, "EUR", null, null, null)))),
            ProductType.CONSUMABLE)

        /** An ad that sells [gemPack], as the manifest mapping builds it once its offers are loaded. */
        internal fun gemPackAd() = Advertising(
            "ad-gem", Advertising.AdType.MRAID, "text/html", 10,
            AdvertisingSource("https://ads.invalid/a.html", "https://ads.invalid/a.html", "https://ads.invalid/a.html"),
            AdvertisingTracker(mutableListOf(), mutableListOf(), mutableListOf(), mutableListOf(), mutableListOf(),
                mutableListOf(), mutableListOf(), mutableListOf(), mutableListOf(), mutableListOf()),
            AdvertisingConfig(1.0, null, null, false), AdvertisingAuction(1.0, 1, "test"), null,
            PurchaseProduct.ProductWithOffers(gemPack.id, ProductType2.CONSUMABLE, null, gemPack.name, null, gemPack.offers),
            "campaign-gem", false, true, Advertising.Asset.Empty,
        )

        /**
         * A BillingResult that carries only a response code.
         */
        fun result(code: Int): BillingResult = BillingResult.newBuilder().setResponseCode(code).build()

        /**
         * A Purchase parsed from Play's JSON form. The orderId is always GPA.1 and the quantity 1,
         * whatever product and token are passed.
         */
        fun purchase(productId: String, token: String) = Purchase(
            """{"orderId":"GPA.1","packageName":"io.tormera.test","productId":"$productId","purchaseTime":1700000000000,""" +
                """"purchaseState":0,"purchaseToken":"$token","quantity":1,"acknowledged":false}""", "signature")

        /** Play's product details are built from their JSON, as the billing library builds them. */
        fun details(productId: String): ProductDetails = ProductDetails::class.java
            .getDeclaredConstructor(String::class.java).apply { isAccessible = true }
            .newInstance("""{"productId":"$productId","type":"inapp","title":"Gem pack","name":"Gem pack","description":"",""" +
                """"oneTimePurchaseOfferDetails":{"priceAmountMicros":990000,"priceCurrencyCode":"EUR","formattedPrice":"€0.99"}}""")
    }
}
