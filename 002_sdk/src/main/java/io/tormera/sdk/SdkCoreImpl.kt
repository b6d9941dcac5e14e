/*
 * Builds the SDK's ad store, analytics session, event recorder and reward repository over one Room
 * database and hands them out through the AdRepository getters. initialize must run before any
 * getter or stop, because each of them reads a lateinit property and throws while it is unset.
 * Only binding checks first, and it returns null instead. Every store gets a logger tagged with
 * its interface's simple name and does its I/O on Dispatchers.IO.
 */
package io.tormera.sdk

import android.content.Context
import io.tormera.sdk.internal.storage.room.TormeraDatabase
import kotlinx.coroutines.Dispatchers

internal class SdkCoreImpl(
    private val logger: Logger
) : AdRepository {

    lateinit var advertising: AssetManager

    /**
     * Java sees this getter as analyticsSession() instead of getAnalytics().
     */
    @get:JvmName("analyticsSession")
    lateinit var analytics: AdSession

    lateinit var event: SdkCallbacks

    lateinit var reward: PendingItemStore

    /**
     * Null until initialize has bound the ad store.
     */
    val binding: AssetManager?
        get() = if (::advertising.isInitialized) advertising else null

    override fun getSession(): AssetManager = advertising

    override fun getAdSession(): AdSession = analytics

    override fun getConfig(): SdkCallbacks = event

    override fun getPendingItemStore(): PendingItemStore = reward

    /**
     * The same instance is passed twice to AdvertisingStore, filling both interfaces AdsCache
     * implements over one map.
     */
    private val adsCache = AdsCache()

    /**
     * Calling initialize again replaces every store with a new instance over the given database,
     * while the ad cache is kept and reused.
     */
    fun initialize(
        initTimeMillis: Long,
        context: Context,
        database: TormeraDatabase,
        idProvider: SdkComponents2,
        payloadFieldFilterer: PayloadFilter,
        payloadEnricher: AnalyticsParamsProvider,
        sessionDepthCache: EventCounter,
        mediationRevenueCache: MediationEventHandler,
        usageStatCache: StorageHolder,
        generalStorageCache: LockedStore,
        eventsPriorityProvider: AppPriorityProvider
    ) {
        advertising = AdvertisingStore(
            database.advertisingDao(),
            adsCache,
            adsCache,
            TaggedLogger(ClassNameUtils.getSimpleClassName(AssetManager::class.java)),
            Dispatchers.IO
        )
        // Analytics events also get their own single-thread dispatcher named analytics-events,
        // alongside Dispatchers.IO.
        analytics = EventTracker(
            initTimeMillis,
            context,
            database.analyticEventDao(),
            idProvider,
            payloadFieldFilterer,
            payloadEnricher,
            sessionDepthCache,
            mediationRevenueCache,
            usageStatCache,
            generalStorageCache,
            eventsPriorityProvider,
            TaggedLogger(ClassNameUtils.getSimpleClassName(AdSession::class.java)),
            SingleThreadDispatcherFactory.createSingleThreadDispatcher("analytics-events"),
            Dispatchers.IO
        )
        event = EventRecorder(
            context,
            database.advertisingEventDao(),
            idProvider,
            payloadEnricher,
            TaggedLogger(ClassNameUtils.getSimpleClassName(SdkCallbacks::class.java)),
            Dispatchers.IO
        )
        reward = RewardRepository(
            database.rewardDao(),
            TaggedLogger(ClassNameUtils.getSimpleClassName(PendingItemStore::class.java)),
            Dispatchers.IO
        )
    }

    override fun stop() {
        // Reads every lateinit property, so calling stop before initialize throws. The analytics
        // session empties its table when invoked.
        listOf(advertising, event, reward).forEach { it.stop() }
        analytics.invoke()
    }

}
