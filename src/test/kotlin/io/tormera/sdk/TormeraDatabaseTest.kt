/*
 * Round-trips an ad, an analytics event and a reward through the Room database under Robolectric,
 * and migrates a hand-built version-1 file up to version 10. Each test opens the database through
 * open(), which records the instance so that close() releases it after the test. The first test
 * closes and reopens the database to show that values come back from the file, not from memory.
 * The migration test writes the old schema with plain SQLite at the path Room uses for the name
 * "tormera", so Room finds an existing file and runs the migration chain instead of creating fresh
 * tables.
 */
package io.tormera.sdk

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import io.tormera.sdk.internal.storage.database.StorableAnalyticEvent
import io.tormera.sdk.internal.storage.database.StorableReward
import io.tormera.sdk.internal.storage.room.TormeraDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TormeraDatabaseTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val logger = TaggedLogger("TormeraDatabaseTest")
    /**
     * Holds the most recently opened instance. It stays null if a test fails before opening, and
     * then close() does nothing.
     */
    private var database: TormeraDatabase? = null

    // Built the way the composition root builds it: file "tormera", every migration.
    private fun open(): TormeraDatabase =
        Room.databaseBuilder(context, TormeraDatabase::class.java, "tormera")
            .addMigrations(*DatabaseMigrations.ALL)
            .build()
            .also { database = it }

    @After
    fun close() {
        database?.close()
    }

    /**
     * Every group of columns is filled (source, tracker, config, auction, target app, product and
     * asset), so the round trip exercises each mapping.
     */
    private val ad = Advertising(
        id = "ad-1",
        type = Advertising.AdType.VAST,
        contentType = "video/mp4",
        duration = 30,
        source = AdvertisingSource("https://cdn/high.mp4", "https://cdn/med.mp4", "https://cdn/low.mp4"),
        tracker = AdvertisingTracker(
            mutableListOf("https://t/imp"), mutableListOf(), mutableListOf(), mutableListOf(), mutableListOf(),
            mutableListOf("https://t/start"), mutableListOf(), mutableListOf(), mutableListOf(), mutableListOf("https://t/end")
        ),
        config = AdvertisingConfig(1.5, AdvertisingConfig.Skip(5, 3), AdvertisingConfig.Prompt(true, false), true),
        auction = AdvertisingAuction(0.25, 12, "tormera"),
        targetApp = TargetApp("com.example.game", "Example", "https://cdn/icon.png"),
        // Rewards keep only ads whose product is loaded.
        inAppPurchase = PurchaseProduct.ProductWithOffers(
            "gems_100", ProductType2.CONSUMABLE, "https://cdn/gems.png", "100 gems", "A pile of gems",
            listOf(InAppPurchaseOfferDetails("offer-token", null, null, listOf(PricingPhaseDto("1,99 €", 1_990_000L, "EUR", null, null, null))))
        ),
        campaignId = "camp-7",
        isOutdated = false,
        shouldSurface = true,
        asset = Advertising.Asset.Path("/assets/ad-1/low.mp4"),
        htmlOverlayUrl = "https://cdn/overlay.html",
    )

    @Test
    fun storesAnAdAnEventAndARewardAndReadsThemBack() = runBlocking {
        val db = open()
        // The ad is written through the store rather than the DAO, so the mapping from Advertising
        // to its stored row is the one under test.
        AdvertisingStore(db.advertisingDao(), AdsCache(), AdsCache(), logger, Dispatchers.IO).saveRewards(listOf(ad))
        val event = StorableAnalyticEvent("ev-1", "show_complete", 1_700L, "session", "cookie", "{\"a\":1}", EventPriority.HIGHEST)
        db.analyticEventDao().insert(event)
        db.rewardDao().insert(
            StorableReward(
                "ad-1", "REWARDED", false, 1_800L, AdFlowSource.ManualAdFlowSource("gems_100"),
                SegmentControlState.APPLIED, ClickSource.CTA_BANNER, false, true, ad
            )
        )
        // Must be closed here: open() below overwrites database, so close() after the test would
        // only release the reopened instance.
        db.close()

        // A new database object and a new cache: everything comes back from the file.
        val reopened = open()
        val cache = AdsCache()
        val store = AdvertisingStore(reopened.advertisingDao(), cache, cache, logger, Dispatchers.IO)
        store.clearRewards()
        // single() fails if the reopened store yields no ad or more than one.
        val restored = store.getRewards().single()
        // Product and asset are blanked on both sides and checked separately below: the asset
        // through assetPath, and the product only by id, label, name and the single phase's price.
        assertEquals(ad.copy(inAppPurchase = null, asset = Advertising.Asset.Empty), restored.copy(inAppPurchase = null, asset = Advertising.Asset.Empty))
        assertEquals("/assets/ad-1/low.mp4", restored.assetPath)
        val product = restored.inAppPurchase as PurchaseProduct.ProductWithOffers
        // The constructor's third and fourth strings come back as label and name.
        assertEquals(listOf("gems_100", "https://cdn/gems.png", "100 gems"), listOf(product.productId, product.label, product.name))
        // 1_990_000 micros is the "1,99 €" of the only pricing phase.
        assertEquals(1_990_000L, product.offers.single().pricingPhases.single().priceMicros)
        assertEquals(listOf(restored), store.getClaimedRewards())

        // Data-class equality covers every column of the event, including its HIGHEST priority.
        assertEquals(listOf(event), reopened.analyticEventDao().loadAll())

        // loadAll returns a nullable list, and !! fails the test if it is null.
        val reward = reopened.rewardDao().loadAll()!!.single()
        assertEquals("gems_100", (reward.adFlowSource as AdFlowSource.ManualAdFlowSource).productId)
        assertEquals(ClickSource.CTA_BANNER, reward.clickSource)
        assertEquals(SegmentControlState.APPLIED, reward.segmentControlState)
        assertEquals(listOf(ad.id, ad.tracker), listOf(reward.advertising.id, reward.advertising.tracker))
        assertEquals("/assets/ad-1/low.mp4", reward.advertising.assetPath)

        // Removing an ad takes it out of the cache and the table.
        store.removeRewards(listOf(restored))
        assertTrue(store.getRewards().isEmpty())
        // Checks the table directly, so a removal that only cleared the cache would fail here.
        assertTrue(reopened.advertisingDao().loadAll()!!.isEmpty())
    }

    @Test
    fun migratesFromTheFirstVersion() = runBlocking {
        // The version-1 tables, as the migrations 1->2 ... 9->10 find them.
        val file = context.getDatabasePath("tormera").apply { parentFile?.mkdirs() }
        // use closes the raw connection before Room opens the same file.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { v1 ->
            v1.execSQL("CREATE TABLE StorableAdvertising (id TEXT PRIMARY KEY NOT NULL, type TEXT NOT NULL, contentType TEXT NOT NULL, duration INTEGER NOT NULL, campaignId TEXT, isOutdated INTEGER NOT NULL, sourcehigh TEXT, sourcemid TEXT, sourcelow TEXT, trackerimpression TEXT, trackerrewardClick TEXT, trackerrewardImpression TEXT, trackerskip TEXT, trackeradReward TEXT, trackervideoStart TEXT, trackervideo1stQuartile TEXT, trackervideoMidpoint TEXT, trackervideo3rdQuartile TEXT, trackervideoEnd TEXT, configcpi REAL, configaudioMuted INTEGER, configskipcountdown INTEGER, configskipdelay INTEGER, configpromptplayback INTEGER, configpromptdismiss INTEGER, auctionbidCpi REAL, auctionbidCpm INTEGER, auctionplatform TEXT, targetAppstoreId TEXT, targetAppiconUrl TEXT, targetAppstoreName TEXT, assetisMissing INTEGER, assetcontentPath TEXT, assetassetPath TEXT)")
            v1.execSQL("CREATE TABLE StorableAnalyticEvent (id TEXT PRIMARY KEY NOT NULL, name TEXT NOT NULL, timestamp INTEGER NOT NULL, sessionId TEXT NOT NULL, cookieId TEXT NOT NULL, payload TEXT NOT NULL)")
            v1.execSQL("CREATE TABLE StorableAdvertisingEvent (id TEXT PRIMARY KEY NOT NULL, adId TEXT NOT NULL, timestamp INTEGER NOT NULL, eventType TEXT NOT NULL, tracker TEXT NOT NULL, payload TEXT NOT NULL, sessionId TEXT NOT NULL, cookieId TEXT NOT NULL)")
            v1.execSQL("CREATE TABLE StorableReward (id TEXT PRIMARY KEY NOT NULL, claimed INTEGER NOT NULL, timestamp INTEGER NOT NULL, advertising TEXT NOT NULL)")
            v1.execSQL("INSERT INTO StorableAdvertising (id, type, contentType, duration, isOutdated) VALUES (?, ?, ?, ?, ?)", arrayOf<Any>("old-ad", "VAST", "video/mp4", 10, 0))
            v1.execSQL("INSERT INTO StorableAnalyticEvent VALUES (?, ?, ?, ?, ?, ?)", arrayOf<Any>("old-ev", "app_open", 5L, "s", "c", "{}"))
            v1.execSQL("INSERT INTO StorableReward VALUES (?, ?, ?, ?)", arrayOf<Any>("old-reward", 0, 6L, "{}"))
            // A file left at version 0 is treated by the open helper as new, so the migrations
            // would not run.
            v1.version = 1
        }

        // Opening runs every migration and then checks the tables against the entities.
        val db = open()
        val events = db.analyticEventDao().loadAll()!!
        // The old event survives with MEDIUM as its priority, since version 1 had no priority
        // column.
        assertEquals(listOf("old-ev" to EventPriority.MEDIUM), events.map { it.id to it.priority })
        // 6->7 empties the rewards; 9->10 keeps only ads with a product.
        assertTrue(db.rewardDao().loadAll()!!.isEmpty())
        assertTrue(db.advertisingDao().loadAll()!!.isEmpty())
        // The version-1 advertising-event table had no rows, so this only checks that the migrated
        // table can still be read.
        assertTrue(db.advertisingEventDao().loadAll()!!.isEmpty())
        // 10 is the version the migration chain ends at.
        assertEquals(10, db.openHelper.readableDatabase.version)

        // The migrated tables take new rows.
        AdvertisingStore(db.advertisingDao(), AdsCache(), AdsCache(), logger, Dispatchers.IO).saveRewards(listOf(ad))
        // Only ad-1 is listed, so the old ad stayed removed and the migrated table accepts a fully
        // filled ad.
        assertEquals(listOf("ad-1"), db.advertisingDao().loadAll()!!.map { it.id })
    }
}
