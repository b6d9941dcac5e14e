package io.tormera.sdk

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The fullscreen ad selection rules: the requested product, the show-fail flag for a missing
 * product, highest price among the ads not shown yet, and the surface flag for automatic shows.
 */
@RunWith(RobolectricTestRunner::class)
class AdPickerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val storage = PreferencesStorage(context.getSharedPreferences("Tormera", Context.MODE_PRIVATE), TaggedLogger("AdPickerTest"))

    private fun picker(config: String = "{}") = AdPicker(
        AdPickerType.FULLSCREEN,
        ConfigProvider { SdkSingletons.gson.fromJson(config, AdConfig::class.java) },
        storage,
        StoragePaths(context.filesDir.path),
        TaggedLogger("AdPickerTest"),
    )

    @Test
    fun manualShowPicksTheRequestedProductOrFailsUnlessFallbackIsAllowed() {
        val ads = listOf(shownAd("a", 3.0, "gems"), shownAd("b", 9.0, "coins"))

        assertEquals("a", picker().pickAd(ads, AdFlowSource.ManualAdFlowSource("gems"))?.ad?.id)
        // With no such product the show fails by default, and falls back to the best ad when the
        // config turns the failure off.
        assertNull(picker().pickAd(ads, AdFlowSource.ManualAdFlowSource("swords")))
        val fallback = picker("""{"is_show_fail_for_missing_manual_product_enabled":false}""")
        assertEquals("b", fallback.pickAd(ads, AdFlowSource.ManualAdFlowSource("swords"))?.ad?.id)
    }

    @Test
    fun targetedShowsTakeTheBestPricedAdNotShownYetAndStartOverOnceAllWereShown() {
        val ads = listOf(shownAd("cheap", 1.0, "gems"), shownAd("dear", 5.0, "coins"), shownAd("mid", 3.0, "keys"))
        val flow = AdFlowSource.TriggerAdFlowSource("level_end")

        val picks = List(4) { picker().pickAd(ads, flow)?.ad?.id }

        // A new picker reads the same history, so the order holds across instances.
        assertEquals(listOf("dear", "mid", "cheap", "dear"), picks)
        assertEquals(setOf("dear"), storage.getState(AdPickerType.FULLSCREEN).selected)
    }

    @Test
    fun automaticShowsPickOnlyAdsToSurfaceAndKeepNoHistory() {
        val ads = listOf(shownAd("dear", 5.0, "coins"), shownAd("surfaced", 2.0, "gems", shouldSurface = true))

        assertEquals("surfaced", picker().pickAd(ads, AdFlowSource.AutomaticAdFlowSource)?.ad?.id)
        assertEquals(emptySet<String>(), storage.getState(AdPickerType.FULLSCREEN).selected)
        assertNull(picker().pickAd(ads.take(1), AdFlowSource.AutomaticAdFlowSource))
    }
}

/** An HTML ad with its asset on disk, selling [productId] (loaded) or, when null, installing an app. */
internal fun shownAd(
    id: String,
    cpi: Double,
    productId: String?,
    shouldSurface: Boolean = false,
    product: PurchaseProduct? = productId?.let {
        PurchaseProduct.ProductWithOffers(it, ProductType2.CONSUMABLE, null, it, null, emptyList())
    },
    asset: Advertising.Asset = Advertising.Asset.Path("$id/index.html"),
) = Advertising(
    id, Advertising.AdType.MRAID, "html", 30, AdvertisingSource("", "", ""),
    AdvertisingTracker(mutableListOf(), mutableListOf(), mutableListOf(), mutableListOf(), mutableListOf(),
        mutableListOf(), mutableListOf(), mutableListOf(), mutableListOf(), mutableListOf()),
    AdvertisingConfig(cpi, null, null, false), AdvertisingAuction(cpi, 0, "android"),
    if (product == null) TargetApp("com.example.game", "Game", null) else null, product,
    "campaign-$id", false, shouldSurface, asset,
)
