/*
 * Drives the SDK's public facade the way a game would and records each reply. onCreate sets the
 * user id, consent, an owned product and the network and purchase observers, then initializes.
 * Only a successful initialize calls afterInitialize, which sends context, a purchase and
 * analytics events, places a banner and starts a chain of ad shows. Each show's listener starts
 * the next show once its own show has ended, and the chain finishes on the claim-rewards screen.
 * Every line goes through the private print, which also appends it to the shared heard list that a
 * driver can poll for "done".
 */
package io.tormera.example

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import io.tormera.sdk.AdViewListener
import io.tormera.sdk.ClaimRewardError
import io.tormera.sdk.ClaimRewardsListener
import io.tormera.sdk.GameProgressionEvent
import io.tormera.sdk.InitError
import io.tormera.sdk.InitializationListener
import io.tormera.sdk.NetworkObserver
import io.tormera.sdk.PurchaseObserver
import io.tormera.sdk.ShowError
import io.tormera.sdk.ShowListener
import io.tormera.sdk.TormeraAdEventInfo
import io.tormera.sdk.TormeraAdInfo
import io.tormera.sdk.TormeraAds
import io.tormera.sdk.TormeraAnalytics
import io.tormera.sdk.TormeraPurchaseStatus
import io.tormera.sdk.TormeraPurchasedProduct
import io.tormera.sdk.TormeraReward

/**
 * The example host: a game's activity that calls the SDK's facade for each job and prints what
 * comes back.
 */
class ExampleGameActivity : Activity() {
    private lateinit var bannerSlot: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout becomes the content view and is kept as the slot that the banner is added to
        // later.
        bannerSlot = FrameLayout(this).also { setContentView(it) }

        TormeraAds.setUserIdentifier("example-player")
        TormeraAds.setHasUserConsent(true)
        TormeraAds.addOwnedGameProduct("starter_pack")
        TormeraAds.registerNetworkObserver(this, object : NetworkObserver {
            override fun onNetworkChange(isConnected: Boolean) = print("network: connected = $isConnected")
        })
        TormeraAds.registerPurchaseObserver(object : PurchaseObserver {
            override fun onUserPurchasedProducts(products: List<TormeraPurchasedProduct>) =
                print("purchased: ${products.map { it.id }}")
        })
        TormeraAds.initialize(this, API_KEY, object : InitializationListener {
            override fun onInitialized() {
                print("initialize: success")
                afterInitialize()
            }

            // On failure afterInitialize is not called, so no show runs and "done" is never
            // printed; a caller polling heard keeps waiting until its own timeout.
            override fun onInitializationError(error: InitError) =
                print("initialize: failed, ${error.type}: ${error.type.description(this@ExampleGameActivity)}")
        })
    }

    private fun afterInitialize() {
        val capabilities = TormeraAds.getCapabilities(this)
        print("capabilities: ${capabilities.segmentControlState} ${capabilities.segmentControlReason}")
        TormeraAds.updateUserContext(this, mapOf("level" to 3))
        print("updated user context")

        // The store product "gem_pack_small" is tied to the game product "gems_100" and reported
        // as already PURCHASED.
        TormeraAds.reportDynamicPurchase(TormeraPurchasedProduct(
            id = "gem_pack_small", orderId = "GPA.0001", purchaseToken = "token-1", quantity = 1,
            status = TormeraPurchaseStatus.PURCHASED, gameProductId = "gems_100",
        ))
        print("reported dynamic purchase")
        TormeraAds.track(GameProgressionEvent.SegmentStart("level-1"))
        print("tracked segment_start")
        // The JSON names the same segment, "level-1", that track opened just above, so this event
        // closes it.
        TormeraAnalytics.sendGameEvent("segment_end", "{\"name\":\"level-1\",\"result\":\"completed\"}")
        print("sent segment_end")
        TormeraAnalytics.sendEvent("mediation_ad_revenue", hashMapOf("revenue" to "0.01", "currency_code" to "USD"))
        print("sent mediation_ad_revenue")

        // createBanner can return null; the banner is then neither added nor shown, and the shows
        // below still run.
        TormeraAds.createBanner(this, object : AdViewListener {
            override fun onShowImpression(adInfo: TormeraAdInfo) = print("banner impression: ${adInfo.adId}")
            override fun onShowFailed(adInfo: TormeraAdInfo?, error: ShowError) = print("banner failed: ${error.type}")
        })?.let {
            bannerSlot.addView(it)
            it.show(this)
        }

        print("ad ready: ${TormeraAds.isAdReady(null, emptyMap())}")
        // Each nested show starts only from the previous listener's then, so the screens run one
        // after another: rewarded, interstitial, offline interstitial, then claim rewards.
        TormeraAds.showRewarded(this, ShowPrinter("rewarded") {
            TormeraAds.showInterstitial(this, ShowPrinter("interstitial") {
                // The host plays this one offline, so the SDK keeps its reward for the claim screen.
                TormeraAds.showInterstitial(this, ShowPrinter("offline interstitial") {
                    TormeraAds.showClaimRewards(this, ClaimPrinter())
                }, emptyMap())
            }, emptyMap())
        }, emptyMap())
    }

    override fun onDestroy() {
        TormeraAds.cleanup()
        print("cleaned up")
        super.onDestroy()
    }

    /** Prints each show callback; [then] runs once the show has ended. */
    private inner class ShowPrinter(private val name: String, private val then: () -> Unit) : ShowListener {
        override fun onShowImpression(adInfo: TormeraAdInfo) = print("$name impression: ${adInfo.adId} ${adInfo.impressionId}")
        override fun onShowPlaybackEvent(adEventInfo: TormeraAdEventInfo) = print("$name playback: ${adEventInfo.eventType}")
        override fun onShowAction(adEventInfo: TormeraAdEventInfo) = print("$name action: ${adEventInfo.eventType}")
        override fun onUserEarnedReward(adInfo: TormeraAdInfo, reward: TormeraReward) = print("$name reward: ${reward.id}")

        /**
         * Both completed and failed call then, so a failed show still moves the chain on to the
         * next one.
         */
        override fun onShowCompleted(adInfo: TormeraAdInfo) {
            print("$name completed: ${adInfo.adId}")
            then()
        }

        override fun onShowFailed(adInfo: TormeraAdInfo?, error: ShowError) {
            print("$name failed: ${adInfo?.adId} ${error.type}")
            then()
        }
    }

    /** Prints what the claim-rewards screen reports; "done" once it has closed or failed. */
    private inner class ClaimPrinter : ClaimRewardsListener {
        override fun onRewardScreenShown() = print("claim screen shown")
        override fun onUserClaimedRewards(rewards: List<TormeraReward>) = print("claimed rewards: ${rewards.map { it.id }}")
        override fun onUserPurchasedProducts(products: List<TormeraPurchasedProduct>) = print("claim screen purchases: ${products.map { it.id }}")

        /**
         * "done" is printed whether the claim screen closes or fails. It is the marker ExampleHost
         * waits for in heard.
         */
        override fun onRewardScreenClosed() {
            print("claim screen closed")
            print("done")
        }

        override fun onRewardScreenFailed(error: ClaimRewardError) {
            print("claim screen failed: ${error.type}")
            print("done")
        }
    }

    /**
     * Inside this class this member shadows Kotlin's top-level print, so every print call here
     * also appends its line to heard.
     */
    private fun print(line: String) {
        println("[example] $line")
        heard += line
    }

    /**
     * heard lives in the companion, so it outlives the activity and can be read after onDestroy.
     * CopyOnWriteArrayList lets another thread read it while callbacks append to it.
     */
    companion object {
        /** The key the backend stand-in (stubs/backend/api-keys.properties) accepts. */
        const val API_KEY = "standinapikey001"

        /** What the SDK told this activity, in order. */
        val heard = java.util.concurrent.CopyOnWriteArrayList<String>()
    }
}
