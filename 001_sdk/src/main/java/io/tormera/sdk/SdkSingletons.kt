/*
 * Lazily builds the SDK's process-wide components and keeps each one in a volatile companion
 * field, created at most once under a shared lock. Getters call one another, so asking for one
 * component first creates everything it depends on. For example, getSdkCore builds the Room
 * database, the preference, config and session stores, the monitors and the time tracker before it
 * constructs SdkCoreImpl. Every getter locks the same providerLock, and JVM monitors are
 * reentrant, so a getter that calls another getter while holding the lock does not deadlock. A
 * second block of alias members forwards to the same getters. clear() unsubscribes callbacks,
 * stops the session controller and nulls three fields so that later getters rebuild them.
 */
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
    companion object {
        /**
         * Captured once, when the companion is first initialized, as milliseconds of
         * SystemClock.elapsedRealtime since boot. It is passed unchanged to BreathMonitor and to
         * SdkCoreImpl.initialize.
         */
        @JvmField
        val appLaunchTime = SystemClock.elapsedRealtime()

        @JvmField
        val sdkState = StateHolder()

        /**
         * This is the single monitor that every getter below locks for its slow path, which
         * serializes the first creation of all components.
         */
        @JvmField
        val providerLock = Any()

        /**
         * Kotlin's default lazy mode is synchronized, so concurrent first calls to getConfig still
         * create only one DispatcherProvider. Its main and IO dispatchers are handed to several
         * components.
         */
        @JvmField
        val lazyInitializer = lazy {
            DispatcherProvider()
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
        var apiClient: SyncManager? = null

        /**
         * Subscriptions placed here are unsubscribed and then removed by clear().
         * ConcurrentLinkedQueue lets other threads add to it while clear() iterates, because its
         * iterator does not throw on concurrent change.
         */
        @JvmField
        var sdkCallbackQueue = ConcurrentLinkedQueue<Subscription>()

        @JvmField
        @Volatile
        var configStore: SdkComponents2? = null

        @JvmField
        @Volatile
        var eventPipeline: EventCounter? = null

        @JvmField
        @Volatile
        var timeProvider: MediationEventHandler? = null

        @JvmField
        @Volatile
        var cacheStore: ConfigProvider? = null

        @JvmField
        @Volatile
        var networkRepository: BillingConfigRepository? = null

        @JvmField
        @Volatile
        var activePurchasesCache: StorageOperations? = null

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
        var timerService: UnitHandler? = null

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
        var pendingStore: StorageHolder? = null

        @JvmField
        @Volatile
        var eventRepository: RequestExecutor? = null

        @JvmField
        @Volatile
        var timeTracker: TimeTracker? = null

        @JvmField
        @Volatile
        var sdkCore: AdRepository? = null

        @JvmField
        val gson = Gson()

        fun getConfig(): DispatcherProvider {
            return lazyInitializer.value
        }

        /**
         * The fast path reads the volatile field without locking. Inside the lock the field is
         * checked again, so two threads racing on the first call still create only one instance.
         * The context is used only on that first creation, and later calls return the cached store
         * whatever context they pass.
         */
        fun getPreferenceStore(context: Context): PreferenceStore =
            preferenceStore ?: synchronized(providerLock) {
                preferenceStore ?: PreferencesStorage(
                    context.getSharedPreferences(
                        "Tormera",
                        Context.MODE_PRIVATE
                    ), TaggedLogger(PreferencesStorage::class.simpleName!!)
                ).also { preferenceStore = it }
            }

        fun getDataSource(context: Context): NetworkMonitor =
            networkMonitor ?: synchronized(providerLock) {
                networkMonitor ?: NetworkMonitor(
                    LogTagHolder(NetworkMonitor::class.simpleName!!),
                    Dispatchers.IO
                ).also { input ->
                    input.initialize(context)
                    networkMonitor = input
                }
            }

        fun getSessionManager(context: Context): BatteryMonitor =
            batteryMonitor ?: synchronized(providerLock) {
                batteryMonitor ?: BatteryMonitor(LogTagHolder(BatteryMonitor::class.simpleName!!)).also { input ->
                    val dispatcher = getConfig().main
                    input.context = context
                    input.mainDispatcher = dispatcher
                    input.batteryLevelReceiver = BatteryMonitor.BatteryLevelReceiver(input)
                    batteryMonitor = input
                }
            }

        /**
         * Takes no context, because it observes the process-wide lifecycle from
         * ProcessLifecycleOwner and uses Dispatchers.Main.
         */
        fun getAppStateMonitor(): AppStateMonitor =
            appStateMonitor ?: synchronized(providerLock) {
                appStateMonitor ?: AppStateMonitor(
                    LogTagHolder(AppStateMonitor::class.simpleName!!), Dispatchers.Main, ProcessLifecycleOwner.get()
                ).also { input ->
                    appStateMonitor = input
                }
            }

        /**
         * Reading getSdkCore(context).analytics means the first call here can build the entire
         * core, database included, along with the battery, network and app-state monitors.
         */
        fun getSessionController(context: Context): BreathMonitor =
            sessionController ?: synchronized(providerLock) {
                sessionController ?: BreathMonitor(
                    appLaunchTime, getSessionManager(context), getDataSource(context), getAppStateMonitor(),
                    getSdkCore(context).analytics, TaggedLogger(BreathMonitor::class.simpleName!!)
                ).also { input ->
                    sessionController = input
                }
            }

        /**
         * The apiKey only matters when the SyncManager is first built. Later calls get the cached
         * instance built with the first key, until clear() nulls apiClient.
         */
        fun getApiClient(context: Context, apiKey: String): SyncManager =
            apiClient ?: synchronized(providerLock) {
                // The three clients share the same core and fetcher. The list order is the order
                // SyncManager receives them in.
                apiClient ?: run {
                    // Building the core first means the getSessionController call below finds
                    // sdkCore already cached and only has to build BreathMonitor.
                    val core = getSdkCore(context)
                    val fetcher = getEventRepository(context)
                    val storage = getStorageRepository(context)
                    val clients = listOf(
                        PrioritizedApiRequest(
                            apiKey, core, fetcher,
                            TaggedLogger(PrioritizedApiRequest::class.simpleName!!),
                            Dispatchers.IO
                        ),
                        MediumPriorityClient(
                            apiKey, core, fetcher,
                            LogTagHolder(MediumPriorityClient::class.simpleName!!), Dispatchers.IO
                        ),
                        AnalyticsSender(
                            apiKey, core, fetcher,
                            storage.purchaseStore,
                            TaggedLogger(AnalyticsSender::class.simpleName!!), Dispatchers.IO
                        )
                    )
                    SyncManager(
                        getSessionController(context), core.analytics, clients,
                        TaggedLogger(SyncManager::class.simpleName!!), Dispatchers.IO
                    )
                }.also { input ->
                    apiClient = input
                }
            }

        /**
         * init is given the preference store and runs before the instance is published.
         */
        fun getConfigStore(context: Context): SdkComponents2 =
            configStore ?: synchronized(providerLock) {
                configStore ?: SdkComponents2().also { input ->
                    input.init(context, getPreferenceStore(context))
                    configStore = input
                }
            }

        /**
         * Creating this pulls in a chain: getCacheStore, then getStorageRepository for its
         * advertiserStore, then getPreferenceStore.
         */
        fun getEventPipeline(context: Context): EventCounter =
            eventPipeline ?: synchronized(providerLock) {
                eventPipeline ?: EventCounter(getCacheStore(context)).also { input ->
                    eventPipeline = input
                }
            }

        /**
         * The instance is built with ElapsedRealtimeClock but exposed only through its
         * MediationEventHandler type.
         */
        fun getTimeProvider(): MediationEventHandler =
            timeProvider ?: synchronized(providerLock) {
                timeProvider ?: MediationCache(ElapsedRealtimeClock).also { input ->
                    timeProvider = input
                }
            }

        /**
         * The ConfigProvider wraps the advertiserStore of the shared SessionDataStore, so both
         * read the same preference-backed storage.
         */
        fun getCacheStore(context: Context): ConfigProvider =
            cacheStore ?: synchronized(providerLock) {
                cacheStore ?: ConfigProvider(
                    getStorageRepository(context).advertiserStore
                ).also { input ->
                    cacheStore = input
                }
            }

        /**
         * The IO dispatcher comes from the shared DispatcherProvider rather than from
         * Dispatchers.IO directly.
         */
        fun getNetworkRepository(context: Context): BillingConfigRepository =
            networkRepository ?: synchronized(providerLock) {
                networkRepository ?: BillingConfigRepository(
                    purchaseCache = getConfigRepository(context),
                    logger = TaggedLogger(BillingConfigRepository::class.simpleName!!),
                    ioDispatcher = getConfig().IO,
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

        /**
         * The two lambdas are evaluated whenever AdSegmentController calls them, not at
         * construction. Each call therefore reads the current sdkCore and activePurchasesCache,
         * and if activePurchasesCache is null the result is false.
         */
        fun getAdRepository(context: Context): AdSegmentController =
            adRepository ?: synchronized(providerLock) {
                adRepository ?: AdSegmentController(
                    networkMonitor = getDataSource(context),
                    advertisingProvider = {
                        // The repository is only handed out once the core implementation is bound.
                        val core = sdkCore
                        if (core == null || (core is SdkCoreImpl && core.binding == null)) {
                            // This branch returns null when no core exists yet, or when the core
                            // is an SdkCoreImpl whose binding is null. Any other AdRepository
                            // implementation has its session returned without a binding check.
                            null
                        } else {
                            core.session
                        }
                    },
                    hasUnityInGamePendingPurchase = { activePurchasesCache?.isEnabled() ?: false },
                    ioDispatcher = getConfig().IO
                ).also { adRepo ->
                    adRepository = adRepo
                }
            }

        /**
         * No context is needed, because UnitHandler is built only from a logger.
         */
        fun getTimerService(): UnitHandler =
            timerService ?: synchronized(providerLock) {
                timerService ?: UnitHandler(
                    TaggedLogger(UnitHandler::class.simpleName!!)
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
                    storage = getPreferenceStore(context), ioDispatcher = getConfig().IO
                ).also { input ->
                    syncWorker = input
                }
            }

        fun getSettingsStore(context: Context): LockedStore =
            settingsStore ?: synchronized(providerLock) {
                settingsStore ?: LockedStore(
                    storage = getPreferenceStore(context)
                ).also { input ->
                    settingsStore = input
                }
            }

        /**
         * Private, and called only from getSdkCore, where its StorageHolder is passed to the
         * core's initialize.
         */
        private fun getPendingStore(context: Context): StorageHolder =
            pendingStore ?: synchronized(providerLock) {
                pendingStore ?: StorageHolder(getPreferenceStore(context)).also { input ->
                    pendingStore = input
                }
            }

        /**
         * The executor depends on the network monitor and the cache store, so the first call
         * creates both, along with the storage repository under the cache store.
         */
        fun getEventRepository(context: Context): RequestExecutor =
            eventRepository ?: synchronized(providerLock) {
                eventRepository ?: OkHttpRequestExecutor(
                    getDataSource(context),
                    TaggedLogger(OkHttpRequestExecutor::class.simpleName!!),
                    getCacheStore(context)
                ).also { input ->
                    eventRepository = input
                }
            }

        /**
         * ServerTimeSync is built from the settings store, the request executor and
         * ElapsedRealtimeProvider. getSdkCore hands it to AnalyticsParamsProvider as its
         * monotonicClock.
         */
        fun getTimeTracker(context: Context): TimeTracker =
            timeTracker ?: synchronized(providerLock) {
                timeTracker ?: ServerTimeSync(
                    getSettingsStore(context),
                    getEventRepository(context),
                    getConfig().IO,
                    TaggedLogger(ServerTimeSync::class.simpleName!!),
                    ElapsedRealtimeProvider
                ).also { input ->
                    timeTracker = input
                }
            }

        fun getSdkCore(context: Context): AdRepository =
            sdkCore ?: synchronized(providerLock) {
                sdkCore ?: run {
                    // The Room database file is named "tormera" and has every migration in
                    // DatabaseMigrations.ALL. clear() leaves sdkCore set, so this database is
                    // built only on the first getSdkCore call and survives clear().
                    val database = Room.databaseBuilder(context, TormeraDatabase::class.java, "tormera")
                        .addMigrations(*DatabaseMigrations.ALL)
                        .build()
                    // The result is discarded. The call makes sure the shared preference store
                    // exists before the stores below that read from it.
                    getPreferenceStore(context)
                    val configStore = getConfigStore(context)
                    val internalCacheStore = getDataSource(context)
                    val networkCache = getSessionManager(context)
                    val advertiserStore = getStorageRepository(context)
                    val billingConfigCache = getNetworkRepository(context)
                    val timeTracker = getTimeTracker(context)
                    // getCacheStore is called three times in this block, but after the first call
                    // each one returns the same ConfigProvider.
                    val requestBodyBuilder = AnalyticsParamsProvider(
                        monotonicClock = timeTracker,
                        idProvider = configStore,
                        networkMonitor = internalCacheStore,
                        batteryMonitor = networkCache,
                        metaCache = getCacheStore(context),
                        tokenCache = advertiserStore.stringStore,
                        billingConfigCache = billingConfigCache
                    )
                    val storageHelper = PayloadFilter(
                        getCacheStore(context)
                    )
                    val eventManager = getEventPipeline(context)
                    val managerTimeProvider = getTimeProvider()
                    val pendingParams = getPendingStore(context)
                    val lockedStore = getSettingsStore(context)
                    val retryPolicy = AppPriorityProvider(getCacheStore(context))

                    // initialize runs inside apply, before also publishes the instance, so
                    // fast-path readers of sdkCore never see an uninitialized core.
                    SdkCoreImpl(
                        LogTagHolder(SdkCoreImpl::class.simpleName!!)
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

        // region The names the callers use for the getters above
        val provider: Companion get() = this
        val settings: StateHolder get() = sdkState
        val subscriptions: ConcurrentLinkedQueue<Subscription> get() = sdkCallbackQueue
        val lock: Any get() = providerLock
        val startElapsedTime: Long get() = appLaunchTime

        /**
         * Some aliases share a target. capabilitiesCache and capabilities return the same
         * AdSegmentController, and compositeStore, sessionInfo, adSessionProvider and get all
         * return the single core.
         */
        fun storage(context: Context) = getPreferenceStore(context)
        fun networkMonitor(context: Context) = getDataSource(context)
        fun batteryMonitor(context: Context) = getSessionManager(context)
        fun breathMonitor(context: Context) = getSessionController(context)
        fun createController(context: Context, apiKey: String) = getApiClient(context, apiKey)
        fun configStore(context: Context) = getConfigStore(context)
        fun sessionDepthCache(context: Context) = getEventPipeline(context)
        fun appPurchaseTracker() = getTimeProvider()
        fun configProvider(context: Context) = getCacheStore(context)
        fun billingConfigCache(context: Context) = getNetworkRepository(context)
        fun productCache(context: Context) = getConfigRepository(context)
        fun manifestCache(context: Context) = getStorageRepository(context)
        fun capabilitiesCache(context: Context) = getAdRepository(context)
        fun capabilities(context: Context) = getAdRepository(context)
        fun timerService() = getTimerService()
        fun attributeEvents() = getTimerService()
        fun userContextCache(context: Context) = getKeyValueStore(context)
        fun userAttributesStore(context: Context) = getKeyValueStore(context)
        fun ownedGoogleProductsCache(context: Context) = getSyncWorker(context)
        fun purchaseStore(context: Context) = getSyncWorker(context)
        fun lockedStore(context: Context) = getSettingsStore(context)
        fun httpClient(context: Context) = getEventRepository(context)
        fun monotonicClock(context: Context) = getTimeTracker(context)
        fun compositeStore(context: Context) = getSdkCore(context)
        fun sessionInfo(context: Context) = getSdkCore(context)
        fun adSessionProvider(context: Context) = getSdkCore(context)
        fun get(context: Context) = getSdkCore(context)
        fun init() = getConfig()

        /**
         * Drops the capabilities controller, so the next getter call builds one with fresh segment
         * state.
         */
        fun resetCapabilities() {
            // This runs without taking providerLock. Callers already holding the old controller
            // keep using it, while the next getAdRepository builds a new one.
            adRepository = null
        }
        /**
         * Returns the shared IO dispatcher itself, not a CoroutineScope.
         */
        fun ioScope() = getConfig().IO
        // endregion

        fun clear() {
            // Each queued subscription's unsubscribe is called before the queue is emptied.
            sdkCallbackQueue.forEach { it.unsubscribe() }
            sdkCallbackQueue.clear()
            // The uploader is stopped before it is released.
            apiClient?.onLoaded()
            apiClient?.onFailed()
            // The network, app-state and battery monitors are stopped first. The stored network and
            // app-state subscriptions are released last.
            sessionController?.let {
                // This block runs only if a session controller exists. It stops the controller,
                // clears the network monitor's callback, and then releases both stored handles.
                it.stop()
                networkMonitor?.networkCallback = null
                it.networkCallbackHandle?.unsubscribe()
                it.appStateCallbackHandle?.unsubscribe()
            }
            // Only these three fields are nulled. sdkCore, the network and battery monitors and
            // the stores stay cached, so a later getSessionController reuses them and creates only
            // a new AppStateMonitor and BreathMonitor.
            apiClient = null
            sessionController = null
            appStateMonitor = null
        }
    }
}
