/*
 * Checks AdsValidator.selectAd and filterNonPurchaseAds by catching the ShowError they throw and
 * comparing its type and message. The ads come from shownAd and differ in asset, product kind, and
 * whether they sell a product, while the flow source switches between a manual show for "gems" and
 * a targeted one.
 */
package io.tormera.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.fail
import org.junit.Test

/**
 * Why a show finds no ad: each case is reported as a ShowError type with its reason.
 */
class AdsValidatorTest {
    private val manual = AdFlowSource.ManualAdFlowSource("gems")
    private val targeted = AdFlowSource.TriggerAdFlowSource()

    /**
     * If the block returns, fail() throws. The extra throw only gives the expression its type.
     * Exceptions other than ShowError propagate.
     */
    private fun failure(block: () -> Unit): Pair<ShowError.Type, String?> = try {
        block()
        fail("no ShowError")
        throw AssertionError()
    } catch (e: ShowError) {
        e.type to e.message
    }

    private fun basic(id: String) = PurchaseProduct.BasicProduct(id, ProductType2.CONSUMABLE, null)

    @Test
    fun unpickedShowsReportWhyNoAdCouldBeShown() {
        val noAsset = shownAd("a", 1.0, "gems", asset = Advertising.Asset.Empty)
        val install = shownAd("b", 1.0, null)
        val loaded = shownAd("c", 1.0, "coins")

        // An empty list gives NO_AD_CACHED, and an Asset.Empty ad gives NO_AD_ASSETS_LOADED. An ad
        // with no product (an install ad) gives no_install_ad_available. A manual "gems" request
        // with only "coins" stored gives specific_in_app_purchase_not_found.
        assertEquals(ShowError.Type.NO_AD_CACHED to null, failure { AdsValidator.selectAd(emptyList(), null, targeted) })
        assertEquals(ShowError.Type.NO_AD_ASSETS_LOADED to null, failure { AdsValidator.selectAd(listOf(noAsset), null, targeted) })
        assertEquals(ShowError.Type.NO_AD_AVAILABLE to "no_install_ad_available", failure { AdsValidator.selectAd(listOf(install), null, targeted) })
        assertEquals(ShowError.Type.NO_AD_AVAILABLE to "specific_in_app_purchase_not_found", failure { AdsValidator.selectAd(listOf(loaded), null, manual) })
        // A BasicProduct instead of ProductWithOffers counts as not loaded.
        val notLoaded = shownAd("d", 1.0, "gems", product = basic("gems"))
        assertEquals(ShowError.Type.NO_AD_DATA_LOADED to "specific_in_app_purchase_not_loaded", failure { AdsValidator.selectAd(listOf(notLoaded), null, manual) })
        assertEquals(ShowError.Type.NO_AD_DATA_LOADED to "new_ads_not_yet_finished_loading", failure { AdsValidator.selectAd(listOf(notLoaded), null, targeted) })
        assertEquals(ShowError.Type.NO_AD_AVAILABLE to "no_in_app_purchase_loaded_ad_picked", failure { AdsValidator.selectAd(listOf(loaded), null, targeted) })

        // A non-null picked record is returned as the same instance.
        val picked = AdRecord(loaded, null)
        assertSame(picked, AdsValidator.selectAd(listOf(loaded), picked, targeted))
    }

    @Test
    fun aPendingInGamePurchaseLeavesOnlyInstallAds() {
        val purchase = shownAd("a", 1.0, "gems")
        val install = shownAd("b", 1.0, null)

        // true keeps only ads without a product, false returns the list unchanged, and removing
        // every ad throws.
        assertEquals(listOf(install), AdsValidator.filterNonPurchaseAds(listOf(purchase, install), true))
        assertEquals(listOf(purchase, install), AdsValidator.filterNonPurchaseAds(listOf(purchase, install), false))
        assertEquals(ShowError.Type.NO_AD_AVAILABLE to "in_game_purchase_pending", failure { AdsValidator.filterNonPurchaseAds(listOf(purchase), true) })
    }
}
