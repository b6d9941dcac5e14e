package io.tormera.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.os.SystemClock
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.room.Room
import com.google.gson.Gson
import io.tormera.sdk.internal.monitor.AppStateMonitor
import io.tormera.sdk.internal.storage.room.TormeraDatabase
import kotlinx.coroutines.Dispatchers
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Holds the SDK's lazily created, process-wide components.
 */
internal class SdkSingletons {
    /**
     * The lazy getters below use double-checked locking. A reader outside the lock only sees an
     * instance once its field is written, and every getter locks on the one shared providerLock.
     * JVM monitors are reentrant, so a getter may call other getters while holding the lock.
     */
    companion object {
        /**
         * Read once, when the companion is first initialised. elapsedRealtime is monotonic and
         * counts deep sleep, so durations measured from it ignore wall-clock changes.
         */
        @JvmField
        val appLaunchTime = SystemClock.elapsedRealtime()

        @JvmField
        val sdkState = SdkState()

        @JvmField
        val providerLock = Any()

        /**
         * Kotlin's default lazy is synchronized, so SdkConfig is built at most once even under
         * concurrent first access.
         */
        @JvmField
        val lazyInitializer = lazy {
            SdkConfig()
        }

        @JvmField
        @Volatile
        var preferenceStore: PreferenceStore? = null

        @JvmField
        @Volatile
        var networkMonitor: NetworkMonitor? = null

        @SuppressLint("StaticFieldLeak")
        @JvmField
        @Volatile
        var batteryMonitor: BatteryMonitor? = null

        @JvmField
        @Volatile
        var appStateMonitor: AppStateMonitor? = null

        @JvmField
        @Volatile
        var sessionController: BreathMonitor? = null

        @JvmField
        @Volatile
        var apiClient: AdLoader? = null

        /**
         * Not volatile, but the reference is never reassigned in this file. ConcurrentLinkedQueue
         * allows adding and iterating from several threads without the lock.
         */
        @JvmField
        var sdkCallbackQueue = ConcurrentLinkedQueue<Callbacks.ActionCallback>()

        @JvmField
        @Volatile
        var configStore: ConfigStore? = null

        @JvmField
        @Volatile
        var eventPipeline: EventPipeline? = null

        @JvmField
        @Volatile
        var timeProvider: MediationEventHandler? = null

        @JvmField
        @Volatile
        var cacheStore: ConfigProvider? = null

        @JvmField
        @Volatile
        var networkRepository: BillingConfigCache? = null

        @JvmField
        @Volatile
        var consentProvider: ConsentProvider? = null

        @JvmField
        @Volatile
        var configRepository: ProductCache? = null

        @JvmField
        @Volatile
        var storageRepository: SessionDataStore? = null

        @JvmField
        @Volatile
        var adRepository: AdSegmentController? = null

        @JvmField
        @Volatile
        var timerService: TimerService? = null

        @JvmField
        @Volatile
        var keyValueStore: UserAttributesStore? = null

        @JvmField
        @Volatile
        var syncWorker: PurchaseStore? = null

        @JvmField
        @Volatile
        var settingsStore: LockedStore? = null

        @JvmField
        @Volatile
        var pendingStore: PendingStore? = null

        @JvmField
        @Volatile
        var eventRepository: Fetcher? = null

        @JvmField
        @Volatile
        var timeTracker: TimeTracker? = null

        @JvmField
        @Volatile
        var sdkCore: CompositeStore? = null

        /**
         * One shared Gson. Gson instances hold no per-call state and may be used from many
         * threads.
         */
        @JvmField
        val gson = Gson()

        fun getConfig(): SdkConfig {
            return lazyInitializer.value
        }

        fun getPreferenceStore(context: Context): PreferenceStore =
            preferenceStore ?: synchronized(providerLock) {
                // Every store built on getPreferenceStore shares this single private preferences
                // file.
                preferenceStore ?: SharedPreferencePreferenceStore(
                    context.getSharedPreferences(
                        "Tormera",
                        Context.MODE_PRIVATE
                    ), TaggedLogger(SharedPreferencePreferenceStore::class.simpleName!!)
                ).also { preferenceStore = it }
            }

        fun getDataSource(context: Context): NetworkMonitor =
            networkMonitor ?: synchronized(providerLock) {
                // The field is assigned only after initialize(context) returns. Lock-free readers
                // therefore never get a monitor that has not been initialised.
                networkMonitor ?: NetworkMonitor(
                    TaggedLogger(NetworkMonitor::class.simpleName!!),
                    Dispatchers.IO
                ).also { input ->
                    input.initialize(context)
                    networkMonitor = input
                }
            }

        fun getSessionManager(context: Context): BatteryMonitor =
            batteryMonitor ?: synchronized(providerLock) {
                // The context, dispatcher and listener are all set before the instance is
                // published. The context of the first caller is the one kept.
                batteryMonitor ?: BatteryMonitor(TaggedLogger(BatteryMonitor::class.simpleName!!)).also { input ->
                    val dispatcher = getConfig().main
                    input.context = context
                    input.dispatcher = dispatcher
                    input.listener = BatteryMonitor.Listener(input)
                    batteryMonitor = input
                }
            }

        fun getAppStateMonitor(): AppStateMonitor =
            appStateMonitor ?: synchronized(providerLock) {
                appStateMonitor ?: AppStateMonitor(
                    TaggedLogger(AppStateMonitor::class.simpleName!!), Dispatchers.Main, ProcessLifecycleOwner.get()
                ).also { input ->
                    appStateMonitor = input
                }
            }

        fun getSessionController(context: Context): BreathMonitor =
            sessionController ?: synchronized(providerLock) {
                // Building this also creates the battery, network, app-state and core components
                // if they do not exist yet.
                sessionController ?: BreathMonitor(
                    appLaunchTime, getSessionManager(context), getDataSource(context), getAppStateMonitor(),
                    getSdkCore(context).getTracker(), TaggedLogger(BreathMonitor::class.simpleName!!)
                ).also { input ->
                    sessionController = input
                }
            }

        /**
         * apiKey is used only when the loader is first built. Later calls get the existing
         * instance, whatever key they pass.
         */
        fun getApiClient(context: Context, apiKey: String): AdLoader =
            apiClient ?: synchronized(providerLock) {
                // The three clients share the same core and fetcher. The list order is the order
                // AdLoader receives them in.
                apiClient ?: run {
                    val core = getSdkCore(context)
                    val fetcher = getEventRepository(context)
                    val storage = getStorageRepository(context)
                    val clients = listOf(
                        ApiRequestService(
                            apiKey, core, fetcher,
                            TaggedLogger(ApiRequestService::class.simpleName!!),
                            Dispatchers.IO
                        ),
                        MediumPriorityClient(
                            apiKey, core, fetcher,
                            TaggedLogger(MediumPriorityClient::class.simpleName!!), Dispatchers.IO
                        ),
                        ConfigService(
                            apiKey, core, fetcher,
                            storage.purchaseStore,
                            TaggedLogger(ConfigService::class.simpleName!!), Dispatchers.IO
                        )
                    )
                    AdLoader(
                        getSessionController(context), core.getTracker(), clients,
                        TaggedLogger(AdLoader::class.simpleName!!), Dispatchers.IO
                    )
                }.also { input ->
                    apiClient = input
                }
            }

        fun getConfigStore(context: Context): ConfigStore =
            configStore ?: synchronized(providerLock) {
                configStore ?: ConfigStore().also { input ->
                    input.initialize(context, getPreferenceStore(context))
                    configStore = input
                }
            }

        fun getEventPipeline(context: Context): EventPipeline =
            eventPipeline ?: synchronized(providerLock) {
                // The pipeline and the cache store share one ConfigProvider. Both resolve through
                // getCacheStore.
                eventPipeline ?: EventQueue(getCacheStore(context)).also { input ->
                    eventPipeline = input
                }
            }

        fun getTimeProvider(): MediationEventHandler =
            timeProvider ?: synchronized(providerLock) {
                timeProvider ?: MediationCache(ClockSource2).also { input ->
                    timeProvider = input
                }
            }

        fun getCacheStore(context: Context): ConfigProvider =
            cacheStore ?: synchronized(providerLock) {
                cacheStore ?: ConfigProvider(
                    getStorageRepository(context).advertiserStore
                ).also { input ->
                    cacheStore = input
                }
            }

        fun getNetworkRepository(context: Context): BillingConfigCache =
            networkRepository ?: synchronized(providerLock) {
                networkRepository ?: BillingConfigCache(
                    appConfigRepository = getConfigRepository(context),
                    logTagHolder = TaggedLogger(BillingConfigCache::class.simpleName!!),
                    ioDispatcher = getConfig().io,
                ).also { input ->
                    networkRepository = input
                }
            }

        fun getConfigRepository(context: Context): ProductCache =
            configRepository ?: synchronized(providerLock) {
                configRepository ?: ProductCache(getPreferenceStore(context))
                    .also { input ->
                        configRepository = input
                    }
            }

        fun getStorageRepository(context: Context): SessionDataStore =
            storageRepository ?: synchronized(providerLock) {
                storageRepository ?: SessionDataStore(getPreferenceStore(context))
                    .also { input->
                        storageRepository = input
                    }
            }

        fun getAdRepository(context: Context): AdSegmentController =
            adRepository ?: synchronized(providerLock) {
                // Both lambdas read their fields at each call, not at construction. The controller
                // sees components created or cleared later.
                adRepository ?: AdSegmentController(
                    dataSource = getDataSource(context),
                    tormeraRepositoryProvider = {
                        // The repository is only handed out once the core implementation is bound.
                        val core = sdkCore
                        if (core == null || (core is SdkCoreImpl && core.binding == null)) {
                            // Returned while the core is absent or the SdkCoreImpl has no binding
                            // yet, so callers must handle null.
                            null
                        } else {
                            core.getRepository()
                        }
                    },
                    consentProvider = { consentProvider?.isEnabled() ?: false },
                    ioDispatcher = getConfig().io
                ).also { adRepo ->
                    adRepository = adRepo
                }
            }

        fun getTimerService(): TimerService =
            timerService ?: synchronized(providerLock) {
                timerService ?: TimerService(
                    TaggedLogger(TimerService::class.simpleName!!)
                )
                    .also { input ->
                        timerService = input
                    }
            }

        fun getKeyValueStore(context: Context): UserAttributesStore =
            keyValueStore ?: synchronized(providerLock) {
                keyValueStore ?: UserAttributesStore(
                    getPreferenceStore(context)
                ).also { input ->
                    keyValueStore = input
                }
            }

        fun getSyncWorker(context: Context): PurchaseStore =
            syncWorker ?: synchronized(providerLock) {
                syncWorker ?: PurchaseStore(
                    safePreferences = getPreferenceStore(context), ioDispatcher = getConfig().io
                ).also { input ->
                    syncWorker = input
                }
            }

        fun getSettingsStore(context: Context): LockedStore =
            settingsStore ?: synchronized(providerLock) {
                settingsStore ?: LockedStore(
                    safePreferences = getPreferenceStore(context)
                ).also { input ->
                    settingsStore = input
                }
            }

        private fun getPendingStore(context: Context): PendingStore =
            pendingStore ?: synchronized(providerLock) {
                pendingStore ?: PendingStore(getPreferenceStore(context)).also { input ->
                    pendingStore = input
                }
            }

        fun getEventRepository(context: Context): Fetcher =
            eventRepository ?: synchronized(providerLock) {
                eventRepository ?: DefaultFetcher(
                    dataSource = getDataSource(context),
                    logTagHolder = TaggedLogger(DefaultFetcher::class.simpleName!!),
                    appConfigCache = getCacheStore(context)
                ).also { input ->
                    eventRepository = input
                }
            }

        fun getTimeTracker(context: Context): TimeTracker =
            timeTracker ?: synchronized(providerLock) {
                timeTracker ?: DefaultTimeTracker(
                    settingsStore = getSettingsStore(context),
                    eventRepository = getEventRepository(context),
                    ioDispatcher = getConfig().io,
                    logTagHolder = TaggedLogger(DefaultTimeTracker::class.simpleName!!),
                    clockSource = ElapsedRealtimeProvider
                ).also { input ->
                    timeTracker = input
                }
            }

        fun getSdkCore(context: Context): CompositeStore =
            sdkCore ?: synchronized(providerLock) {
                sdkCore ?: run {
                    // The Room database is built here only. Because sdkCore is cached, a single
                    // database instance exists unless the core is rebuilt.
                    val database = Room.databaseBuilder(context, TormeraDatabase::class.java, "tormera")
                        .addMigrations(*DatabaseMigrations.ALL)
                        .build()
                    // Called for its side effect only: the shared preference store is created
                    // before the stores that read it.
                    getPreferenceStore(context)
                    // The getters below run in dependency order inside the held lock. Several of
                    // them also create the preference, cache and storage singletons they depend
                    // on.
                    val configStore = getConfigStore(context)
                    val internalCacheStore = getDataSource(context)
                    val networkCache = getSessionManager(context)
                    val advertiserStore = getStorageRepository(context)
                    val billingConfigCache = getNetworkRepository(context)
                    val timeTracker = getTimeTracker(context)
                    val requestBodyBuilder = AnalyticsParamsProvider(
                        timeTracker = timeTracker,
                        billingLibraryTracker = configStore,
                        consentProvider = internalCacheStore,
                        sessionManager = networkCache,
                        storageRepository = advertiserStore.advertiserStore,
                        initializationParamsStorage = advertiserStore.stringStore,
                        billingConfigCache = billingConfigCache
                    )
                    val storageHelper = CacheWriter(
                        getCacheStore(context)
                    )
                    val eventManager = getEventPipeline(context)
                    val managerTimeProvider = getTimeProvider()
                    val pendingParams = getPendingStore(context)
                    val lockedStore = getSettingsStore(context)
                    val retryPolicy = RetryPolicy2(advertiserStore.advertiserStore)

                    // initialize runs before the core is published, so other threads cannot reach
                    // a half-initialised core.
                    SdkCoreImpl(
                        TaggedLogger(SdkCoreImpl::class.simpleName!!)
                    ).apply {
                        initialize(
                            appLaunchTime, context, database, configStore,
                            storageHelper, requestBodyBuilder, eventManager,
                            managerTimeProvider, pendingParams, lockedStore, retryPolicy
                        )
                    }.also { input ->
                        sdkCore = input
                    }
                }
            }

        /**
         * Only the API client, session controller and app-state monitor are reset. All other
         * singletons, including the core and its database, survive and are reused by later
         * getters.
         */
        fun clear() {
            // Queued callbacks run before the queue is emptied, so each pending action runs once
            // here.
            sdkCallbackQueue.forEach { it.action.invoke() }
            sdkCallbackQueue.clear()
            // The loader is stopped before it is released.
            apiClient?.stop()
            apiClient?.release()
            // Timer, network source and monitor are stopped first. Network listener and callback
            // are nulled so no further events reach them. The close and resume callbacks run last.
            sessionController?.let {
                it.timer.stop()
                val dataSource = it.dataSource
                dataSource.stop()
                dataSource.networkListener = null
                dataSource.networkCallback = null
                it.monitor.stop()
                it.onCloseCallback?.action?.invoke()
                it.onResumeCallback?.action?.invoke()
            }
            // Nulling these makes the next getter call build fresh instances.
            apiClient = null
            sessionController = null
            appStateMonitor = null
        }
    }
}
