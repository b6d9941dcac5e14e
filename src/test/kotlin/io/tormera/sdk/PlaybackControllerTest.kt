/*
 * Tests the HTML overlay's controller and its message handler against a fake PlayerBridge. Opening
 * the controller on the bridge starts a ready timeout on the TestScope, so virtual time decides
 * when the fallback happens. Page messages are JSON strings passed through OverlayMessageHandler,
 * and the state is set directly between posts. Actions reach the bridge only after a ready message
 * and only for controls that the current State shows. The last test checks how Play Billing
 * product details become the price text and the product data handed to the overlay.
 */
package io.tormera.sdk

import com.android.billingclient.api.ProductDetails
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The html overlay's rules (PlaybackController, OverlayMessageHandler): the page's messages act
 * only once it is ready and only for controls its state shows, renders reach the page, and the
 * fallback to the native screen happens once, on a timeout or a failure.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class PlaybackControllerTest {
    /**
     * Records a label for each bridge call, and the assertions compare only these labels.
     * evaluateScript keeps the script and completes it at once, as if the page had run it.
     */
    private class Bridge : PlaybackController.PlayerBridge {
        val calls = mutableListOf<String>()
        val scripts = mutableListOf<String>()
        override fun onReady() { calls += "close" }
        override fun onStart() { calls += "settings" }
        override fun onAction(source: PlaybackController.ActionSource) { calls += "cta ${source.value}" }
        override fun onSkip() { calls += "skip" }
        override fun onRenderComplete() { calls += "mute" }
        override fun onClose() { calls += "offline close" }
        override fun onToggleMute() { calls += "toggle mute" }
        override fun evaluateScript(script: String, onComplete: () -> Unit) { scripts += script; onComplete() }
    }

    private val scope = TestScope()
    private val fallbacks = mutableListOf<String>()
    private val bridge = Bridge()
    /**
     * Uses a 2_000 ms ready timeout, and each fallback adds its reason code to fallbacks.
     */
    private val controller = PlaybackController(
        true, scope, TaggedLogger("test"), 2_000,
    ) { reason, _ -> fallbacks += reason.code }

    /**
     * Only the screen and the skip flag vary between tests; every other value stays fixed.
     */
    private fun state(screen: PlaybackController.Screen = PlaybackController.Screen.PLAYER, skip: Boolean = false) =
        PlaybackController.State(
            screen, "", "4.99", skip, false, false, false, PlaybackController.SafeArea.EMPTY, false, true,
            1.5f, 10f, 5f, null,
        )

    private fun post(json: String) = OverlayMessageHandler.handleMessage(controller, json)

    @Test
    fun thePageActsOnlyOnceReadyAndOnlyOnTheControlsItsStateShows() {
        controller.open(bridge)
        controller.state = state()
        // Before ready, even a valid action is ignored.
        post("""{"action":"skip"}""")
        assertTrue(bridge.calls.isEmpty())

        post("""{"action":"ready"}""")
        // Ready pushes the state to the page, with the page's key names; a completed render shows
        // the overlay and ends the ready timeout.
        val script = bridge.scripts.single()
        assertTrue(script, script.startsWith("window.tormeraPlayback.render({\"screen\":\"player\""))
        assertTrue(script, "\"skip_visible\":false" in script && "\"video_duration\":10.0" in script)
        assertTrue(controller.loading.value)

        // Skip is not visible in this state, so this post does nothing; once the state shows skip,
        // the next post counts.
        post("""{"action":"skip"}""")
        controller.state = state(skip = true)
        post("""{"action":"skip"}""")
        post("""{"action":"mute"}""")
        post("""{"action":"cta","source":"video"}""")
        // Of the later posts, the banner cta and the non-JSON text add no call, which leaves skip,
        // mute and cta video.
        post("""{"action":"cta","source":"banner"}""")
        post("not json")
        assertEquals(listOf("skip", "mute", "cta video"), bridge.calls)

        // Without a source, a tap on the end screen counts as the button.
        controller.state = state(screen = PlaybackController.Screen.ENDSCREEN)
        post("""{"action":"cta"}""")
        assertEquals("cta button", bridge.calls.last())

        // The page is ready, so running past the 2_000 ms timeout fires no fallback.
        scope.advanceTimeBy(5_000)
        assertTrue(fallbacks.isEmpty())
    }

    @Test
    fun aPageThatNeverReportsReadyFallsBackOnceAfterTheTimeout() {
        controller.open(bridge)
        // At 1_900 ms the 2_000 ms timeout has not passed, so the overlay is still visible.
        scope.advanceTimeBy(1_900)
        assertTrue(controller.visible.value)

        // At 2_100 ms the timeout fallback fires once, hides the overlay and drops the bridge.
        scope.advanceTimeBy(200)
        assertEquals(listOf("ready_timeout"), fallbacks)
        assertFalse(controller.visible.value)
        assertNull(controller.bridge)

        // A later failure or message changes nothing.
        controller.reportFallback(PlaybackController.FallbackReason.LOAD_ERROR, "late")
        post("""{"action":"ready"}""")
        assertEquals(listOf("ready_timeout"), fallbacks)
        // A ready message after the fallback does not set ready.
        assertFalse(controller.ready)
    }

    @Test
    fun theOverlayOfAProductAdGetsTheProductsDataAndItsRecurringPrice() {
        // A subscription with a free trial week, its details as Play gives them.
        val details = ProductDetails::class.java.getDeclaredConstructor(String::class.java).apply { isAccessible = true }
            .newInstance("""{"productId":"vip","type":"subs","title":"VIP (Game)","name":"VIP","description":"All levels",""" +
                """"subscriptionOfferDetails":[{"offerIdToken":"t","basePlanId":"monthly","offerId":"trial","offerTags":[],"pricingPhases":[""" +
                """{"priceAmountMicros":0,"priceCurrencyCode":"EUR","formattedPrice":"Free","billingPeriod":"P1W","recurrenceMode":2,"billingCycleCount":1},""" +
                """{"priceAmountMicros":4990000,"priceCurrencyCode":"EUR","formattedPrice":"€4.99","billingPeriod":"P1M","recurrenceMode":1}]}]}""")
        // The product details replace the purchase of a gem pack ad, as an auto-renewing product.
        val ad = InAppPurchaseManagerTest.gemPackAd().withProductPurchase(ProductType2.AUTO_RENEWABLE, details.toProductInfo())
        val product = ad.createAdProvider() as LoadedInAppPurchase

        // The display price comes from the recurring monthly phase, €4.99 every P1M, not from the
        // free first week.
        assertEquals("€4.99/month", product.displayPrice)
        // Amounts are micros divided by a million, so 4990000 gives 4.99 and 0 gives 0.0. The
        // trial phase keeps its cycle count of 1, and the recurring phase has none, so null.
        assertEquals(
            OverlayProduct("vip", OverlayProduct.ProductType.RENEWABLE, "VIP", "All levels", "VIP", "All levels", "€4.99", 4.99, "EUR",
                listOf(OverlayProduct.Phase("Free", 0.0, "P1W", 1), OverlayProduct.Phase("€4.99", 4.99, "P1M", null))),
            product.toProductData(),
        )
    }
}
