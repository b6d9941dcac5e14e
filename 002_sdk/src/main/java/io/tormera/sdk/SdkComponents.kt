package io.tormera.sdk

import android.content.Context
import io.tormera.sdk.internal.storage.room.TormeraDatabase
import kotlinx.coroutines.Dispatchers

internal class SdkComponents(
    private val logger: Logger
) : AdRepository {

    /**
     * These lateinit properties throw if read before initialize has run.
     */
    override lateinit var advertising: AssetManager

    override lateinit var analytics: Analytics

    override lateinit var event: SdkCallbacks

    override lateinit var reward: PendingItemStore

    /**
     * The same instance is passed twice to AssetManagerImpl, filling both interfaces AdsCache
     * implements over one map.
     */
    private val adsCache = AdsCache()

    fun initialize(
        initTimeMillis: Long,
        context: Context,
        database: TormeraDatabase,
        idProvider: SdkComponents2,
        payloadFieldFilterer: PayloadFilter,
        payloadEnricher: EventDataProvider,
        sessionDepthCache: DataProvider,
        usageStatCache: StorageHolder,
        generalStorageCache: GeneralStorageCache,
        eventsPriorityProvider: ResourceResolver
    ) {
        // Each component gets its own AnalyticsTracker, named after the simple name of the
        // interface it fills.
        advertising = AssetManagerImpl(
            database.advertisingEventDao(),
            adsCache,
            adsCache,
            TaggedLogger(ClassNameUtils.getSimpleClassName(AssetManager::class.java)),
            Dispatchers.IO
        )
        // Analytics gets a dedicated single-thread dispatcher besides IO.
        analytics = AnalyticsEventRepository(
            initTimeMillis,
            context,
            database.advertisingDao(),
            idProvider,
            payloadFieldFilterer,
            payloadEnricher,
            sessionDepthCache,
            usageStatCache,
            generalStorageCache,
            eventsPriorityProvider,
            TaggedLogger(ClassNameUtils.getSimpleClassName(Analytics::class.java)),
            SingleThreadDispatcherFactory.createSingleThreadDispatcher("analytics-events"),
            Dispatchers.IO
        )
        event = EventRecorder(
            context,
            database.analyticEventDao(),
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
        // Reads every lateinit property, so calling stop before initialize throws.
        listOf(advertising, event, reward, analytics).forEach { it.stop() }
    }

}
