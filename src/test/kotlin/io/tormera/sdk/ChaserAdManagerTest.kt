package io.tormera.sdk

import android.app.Activity
import android.view.View
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** An ad selling [productId] whose offer details billing has loaded. */
internal fun purchaseAd(id: String, productId: String) = targetAppAd(id, "unused").copy(
    targetApp = null,
    inAppPurchase = PurchaseProduct.ProductWithOffers(
        productId, ProductType2.CONSUMABLE, null, "Gem pack", "100 gems",
        listOf(InAppPurchaseOfferDetails("token", null, null, listOf(PricingPhaseDto("1,99 €", 1_990_000, "EUR", SubscriptionType.NON_RECURRING, 1, null)))),
    ),
)

/**
 * The reward reminder shows over the host activity while a purchase reward is pending, and its
 * close button claims it.
 */
@RunWith(RobolectricTestRunner::class)
class ChaserAdManagerTest {
    @After
    fun tearDown() = TormeraAds.cleanup()

    @Test
    fun aPendingPurchaseRewardShowsTheReminderAndClosingItClaimsTheReward() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val sdk = initializedSdk(activity)
        storedReward(sdk, "reward-1", purchaseAd("ad-p", "gem_pack"))
        val root = { activity.window.decorView.findViewById<View>(R.id.pg_chaser_root_view) }
        assertNull(root())

        // Coming back online while in the foreground checks for pending rewards.
        sdk.setConnected(false)
        sdk.setConnected(true)
        awaitMainFor { root()?.visibility == View.VISIBLE }
        assertEquals("Gem pack", activity.window.decorView.findViewById<TextView>(R.id.pg_chaser_product_name_tv)!!.text)

        activity.window.decorView.findViewById<View>(R.id.pg_chaser_close_iv)!!.performClick()
        awaitMainFor { runBlocking { sdk.rewardsManager.snapshot() }.none { it.id == "reward-1" && !it.claimed } }
        assertTrue(runBlocking { sdk.rewardsManager.snapshot() }.single { it.id == "reward-1" }.claimed)
    }
}
