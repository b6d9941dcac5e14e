/*
 * Keeps one lazily created instance of each SDK component in a companion object and wires them to
 * each other through its getters. Each getter uses double-checked locking: it first reads a
 * @Volatile field without locking, then reads it again inside synchronized on the single shared
 * lock and builds the instance there. Getters call other getters while holding that lock. JVM
 * monitors are reentrant for the same thread, so building one component may first build its whole
 * dependency chain; getSdkClient, for example, reaches getDataManager, which opens the Room
 * database. clearAll runs queued disposables and tears down the pipeline and session graph. It
 * then clears only the pipeline, session manager and app state monitor references, so only those
 * three are rebuilt on the next request.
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
 * All state lives in the companion; the outer class has no members of its own.
 */
class ServiceRegistry {

    companion object ServiceLocator {

        /**
         * Read once, when the companion object is first initialized, not at process start.
         * getSessionManager and getDataManager pass this same value on, so a reading of 5000
         * reaches both BreathMonitor and SdkComponents.initialize as 5000.
         */
        val startTimeMillis: Long = SystemClock.elapsedRealtime()

        /**
         * One monitor is shared by every getter, including the nested timerService block in
         * getDataManager, so all lazy construction in this registry is serialized.
         */
        private val lock = Any()
        /**
         * Uses Kotlin's default synchronized lazy mode, so concurrent first calls to getSettings
         * still build only one ThemeStabilityMarker.
         */
        private val settingsLazy = lazy { ThemeStabilityMarker() }

        val gson = Gson()
        val stateStore = StoreContainer()

        fun getSettings() = settingsLazy.value

        @Volatile
        private var prefStore: BannerStorage? = null

        /**
         * The first caller's context opens the SharedPreferences. Later calls ignore their context
         * and return the cached PreferencesStorage. The config, repository, session, user, display
         * and timer stores all build on this instance, so they share the "Tormera" preferences.
         */
        fun getPrefStore(context: Context): BannerStorage {
            return prefStore ?: synchronized(lock) {
                prefStore ?: run {
                    val preferences = context.getSharedPreferences("Tormera", Context.MODE_PRIVATE)
                    val tracker = AnalyticsTracker(PreferencesStorage::class.simpleName!!)
                    val instance = PreferencesStorage(preferences, tracker)
                    prefStore = instance
                    instance
                }
            }
        }

        @Volatile
        private var httpClient: NetworkMonitor? = null

        /**
         * initialize(context) runs inside the lock before the field is assigned. Other threads
         * therefore either wait on the lock or see a monitor that is already initialized.
         */
        fun getHttpClient(context: Context): NetworkMonitor {
            return httpClient ?: synchronized(lock) {
                httpClient ?: run {
                    val tracker = AnalyticsTracker(NetworkMonitor::class.simpleName!!)
                    val instance = NetworkMonitor(tracker, Dispatchers.IO)
                    instance.initialize(context)
                    httpClient = instance
                    instance
                }
            }
        }

        /**
         * The stored monitor keeps the context from its first creation in a static reference; the
         * annotation silences the matching lint check.
         */
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var analyticsTracker: BatteryMonitor? = null

        /**
         * Builds and returns the BatteryMonitor. Its context, dispatcher and listener are all
         * assigned before the field is published, so no caller sees a partly wired monitor.
         */
        fun getAnalyticsTracker(context: Context): BatteryMonitor {
            return analyticsTracker ?: synchronized(lock) {
                analyticsTracker ?: run {
                    val tracker = AnalyticsTracker(BatteryMonitor::class.simpleName!!)
                    val instance = BatteryMonitor(tracker)
                    // Makes sure the shared settings are created before the monitor is wired up
                    getSettings()
                    val mainDispatcher = Dispatchers.Main
                    instance.context = context
                    instance.dispatcher = mainDispatcher
                    // The listener is given the monitor itself, so it can only be created after
                    // the instance exists.
                    instance.listener = BatteryMonitor.Listener(instance)
                    analyticsTracker = instance
                    instance
                }
            }
        }

        @Volatile
        private var appStateMonitor: AppStateMonitor? = null

        /**
         * Takes no context. ProcessLifecycleOwner.get() supplies the process-wide lifecycle, and
         * construction happens on whatever thread calls this first.
         */
        fun getAppStateMonitor(): AppStateMonitor {
            return appStateMonitor ?: synchronized(lock) {
                appStateMonitor ?: run {
                    val tracker = AnalyticsTracker(AppStateMonitor::class.simpleName!!)
                    val mainDispatcher = Dispatchers.Main
                    val lifecycleOwner = ProcessLifecycleOwner.get()
                    val instance = AppStateMonitor(tracker, mainDispatcher, lifecycleOwner)
                    appStateMonitor = instance
                    instance
                }
            }
        }

        @Volatile
        private var sessionManager: BreathMonitor? = null

        /**
         * Holds the lock while pulling in the battery, network and app state monitors and, through
         * getDataManager, the full data graph including the database. clearAll later stops the
         * monitors held by this instance.
         */
        fun getSessionManager(context: Context): BreathMonitor {
            return sessionManager ?: synchronized(lock) {
                sessionManager ?: run {
                    val startTime = startTimeMillis
                    val batteryMonitor = getAnalyticsTracker(context)
                    val networkMonitor = getHttpClient(context)
                    val appStateMonitor = getAppStateMonitor()
                    // Only the data manager's event reporter is passed on, not the manager itself.
                    val settings = getDataManager(context).getEventReporter()
                    val tracker = AnalyticsTracker(BreathMonitor::class.simpleName!!)
                    val instance = BreathMonitor(startTime, batteryMonitor, networkMonitor, appStateMonitor, settings, tracker)
                    sessionManager = instance
                    instance
                }
            }
        }

        @Volatile
        private var sdkClient: AdPipeline? = null

        /**
         * apiKey is used only when the pipeline is first built. A later call with a different key
         * still returns the existing instance until clearAll resets sdkClient.
         */
        fun getSdkClient(context: Context, apiKey: String): AdPipeline {
            return sdkClient ?: synchronized(lock) {
                sdkClient ?: run {
                    val settings = getDataManager(context)
                    val gatewayService = getSyncService(context)
                    val repositoryHolder = getRepositoryHolder(context)

                    // All three handlers share the same apiKey, data manager, request executor and
                    // IO dispatcher. The list order is the order AdPipeline receives them in. Only
                    // AnalyticsSender also gets the repository holder's flowState.
                    val eventHandlers = listOf(
                        PrioritizedApiRequest(
                            apiKey,
                            settings,
                            gatewayService,
                            AnalyticsTracker(PrioritizedApiRequest::class.simpleName!!),
                            Dispatchers.IO
                        ),
                        MediumPriorityRequestHandler(
                            apiKey,
                            settings,
                            gatewayService,
                            AnalyticsTracker(MediumPriorityRequestHandler::class.simpleName!!),
                            Dispatchers.IO
                        ),
                        AnalyticsSender(
                            apiKey,
                            settings,
                            gatewayService,
                            repositoryHolder.flowState,
                            AnalyticsTracker(AnalyticsSender::class.simpleName!!),
                            Dispatchers.IO
                        )
                    )

                    // Reenters the same lock; if the session manager does not exist yet, it is
                    // built here, after the handlers.
                    val sessionManager = getSessionManager(context)
                    val sdkFacade = settings.getEventReporter()
                    val tracker = AnalyticsTracker(AdPipeline::class.simpleName!!)
                    val instance = AdPipeline(sessionManager, sdkFacade, eventHandlers, tracker, Dispatchers.IO)
                    sdkClient = instance
                    instance
                }
            }
        }

        /**
         * Public var holding disposables that clearAll runs. The concurrent queue lets other
         * threads add entries while clearAll walks it.
         */
        var pendingCallbacks = ConcurrentLinkedQueue<Disposables.Disposable>()

        /**
         * Runs without taking lock. Queued disposables run first, then the pipeline is stopped and
         * released, and only then are the session manager's monitors shut down.
         */
        fun clearAll() {
            // If any action throws, the remaining actions are skipped, the queue is not cleared,
            // and the exception propagates out of clearAll.
            pendingCallbacks.forEach { it.action.invoke() }
            pendingCallbacks.clear()

            sdkClient?.stop()
            sdkClient?.release()

            // Skipped entirely when the session manager was never created. The two callback
            // handles are optional and are skipped when null.
            sessionManager?.let {
                it.appStateMonitor.stopObserving()
                val networkMonitor = it.networkMonitor
                networkMonitor.stopMonitoring()
                networkMonitor.networkCallback = null
                networkMonitor.connectivityManager = null
                it.batteryMonitor.cleanup()
                it.networkCallbackHandle?.action?.invoke()
                it.appStateCallbackHandle?.action?.invoke()
            }

            // Only these three references are reset. httpClient, analyticsTracker, dataManager and
            // the stores keep their instances. A later getSessionManager therefore builds a new
            // BreathMonitor and AppStateMonitor around the same battery and network monitors that
            // were just cleaned up.
            sdkClient = null
            sessionManager = null
            appStateMonitor = null
        }

        @Volatile
        private var displayController: SdkComponents2? = null

        /**
         * init runs with the preference store before the instance is published.
         */
        fun getDisplayController(context: Context): SdkComponents2 {
            return displayController ?: synchronized(lock) {
                displayController ?: run {
                    val instance = SdkComponents2()
                    instance.init(context, getPrefStore(context))
                    displayController = instance
                    instance
                }
            }
        }

        @Volatile
        private var dataSource: DataProvider? = null

        /**
         * Declared as DataProvider but built as an EventCounter over the ConfigProvider from
         * getCacheStore.
         */
        fun getDataSource(context: Context): DataProvider {
            return dataSource ?: synchronized(lock) {
                dataSource ?: run {
                    val adBreakRepository = getCacheStore(context)
                    val instance = EventCounter(adBreakRepository)
                    dataSource = instance
                    instance
                }
            }
        }

        @Volatile
        private var cacheStore: ConfigProvider? = null

        /**
         * Wraps the repository holder's metaState. getDataManager passes that same metaState to
         * EventDataProvider and AppPriorityProvider, so all three read one shared state.
         */
        fun getCacheStore(context: Context): ConfigProvider {
            return cacheStore ?: synchronized(lock) {
                cacheStore ?: run {
                    val repositoryHolder = getRepositoryHolder(context)
                    val instance = ConfigProvider(repositoryHolder.metaState)
                    cacheStore = instance
                    instance
                }
            }
        }

        @Volatile
        private var adLoader: BillingConfigRepository? = null

        fun getAdLoader(context: Context): BillingConfigRepository {
            return adLoader ?: synchronized(lock) {
                adLoader ?: run {
                    val dataSource = getConfigStore(context)
                    val tracker = AnalyticsTracker(BillingConfigRepository::class.simpleName!!)
                    // The result is discarded; the call only ensures the shared settings object
                    // exists before the repository is built, as in getEventQueue and
                    // getDownloader.
                    getSettings()
                    val instance = BillingConfigRepository(dataSource, tracker, Dispatchers.IO)
                    adLoader = instance
                    instance
                }
            }
        }

        /**
         * Public, and no getter in this registry creates it. While it is null, the refresh
         * provider in getEventQueue reports false.
         */
        @Volatile
        var foregroundProvider: ActivePurchasesCache? = null

        @Volatile
        private var configStore: PurchaseStore? = null

        fun getConfigStore(context: Context): PurchaseStore {
            return configStore ?: synchronized(lock) {
                configStore ?: run {
                    val preferences = getPrefStore(context)
                    val instance = PurchaseStore(preferences)
                    configStore = instance
                    instance
                }
            }
        }

        @Volatile
        private var repositoryHolder: AdDataStore? = null

        /**
         * flowState feeds AnalyticsSender in getSdkClient, while metaState and objectIdState feed
         * the data graph in getDataManager.
         */
        fun getRepositoryHolder(context: Context): AdDataStore {
            return repositoryHolder ?: synchronized(lock) {
                repositoryHolder ?: run {
                    val preferences = getPrefStore(context)
                    val instance = AdDataStore(preferences)
                    repositoryHolder = instance
                    instance
                }
            }
        }

        @Volatile
        private var eventQueue: SegmentControlledAd? = null

        fun getEventQueue(context: Context): SegmentControlledAd {
            return eventQueue ?: synchronized(lock) {
                eventQueue ?: run {
                    val httpClient = getHttpClient(context)
                    // Evaluated on each call, not at construction. It returns null while
                    // dataManager is not yet created, and also when dataManager is an
                    // SdkComponents whose advertising is null. Any other AdShowProvider is always
                    // asked for getAdvertisingInfo.
                    val sdkProvider = {
                        dataManager?.let { m ->
                            if (m !is SdkComponents || m.advertising != null) m.getAdvertisingInfo() else null
                        }
                    }
                    // Also read on each call, so assigning foregroundProvider after the queue
                    // exists still changes what SegmentControlledAd sees.
                    val backgroundRefreshEnabledProvider = {
                        foregroundProvider?.isEnabled ?: false
                    }
                    getSettings()
                    val instance = SegmentControlledAd(
                        httpClient,
                        sdkProvider,
                        backgroundRefreshEnabledProvider,
                        Dispatchers.IO
                    )
                    eventQueue = instance
                    instance
                }
            }
        }

        @Volatile
        private var trackerService: UnitHandler? = null

        fun getTrackerService(): UnitHandler {
            return trackerService ?: synchronized(lock) {
                trackerService ?: run {
                    val tracker = AnalyticsTracker(UnitHandler::class.simpleName!!)
                    val instance = UnitHandler(tracker)
                    trackerService = instance
                    instance
                }
            }
        }

        @Volatile
        private var syncService: RequestExecutor? = null

        /**
         * Tagged and built as HttpNetworkClient but exposed as RequestExecutor. It combines the
         * NetworkMonitor with the ConfigProvider from getCacheStore.
         */
        fun getSyncService(context: Context): RequestExecutor {
            return syncService ?: synchronized(lock) {
                syncService ?: run {
                    val httpClient = getHttpClient(context)
                    val cacheStore = getCacheStore(context)
                    val tracker = AnalyticsTracker(HttpNetworkClient::class.simpleName!!)
                    val instance = HttpNetworkClient(httpClient, tracker, cacheStore)
                    syncService = instance
                    instance
                }
            }
        }

        @Volatile
        private var downloader: TimeTracker? = null

        /**
         * Returns a TimeSyncer that reads time through ElapsedRealtimeSupplier.instance. It stores
         * through the session CachedStore, the same store getDataManager later passes to
         * SdkComponents.
         */
        fun getDownloader(context: Context): TimeTracker {
            return downloader ?: synchronized(lock) {
                downloader ?: run {
                    val gatewayService = getSyncService(context)
                    val sessionStore = getSessionStore(context)
                    getSettings()
                    val dispatcher = Dispatchers.IO
                    val tracker = AnalyticsTracker(TimeSyncer::class.simpleName!!)
                    val instance = TimeSyncer(sessionStore, gatewayService, dispatcher, tracker, ElapsedRealtimeSupplier.instance)
                    downloader = instance
                    instance
                }
            }
        }

        @Volatile
        private var sessionStore: CachedStore? = null

        fun getSessionStore(context: Context): CachedStore {
            return sessionStore ?: synchronized(lock) {
                sessionStore ?: run {
                    val preferences = getPrefStore(context)
                    val instance = CachedStore(preferences)
                    sessionStore = instance
                    instance
                }
            }
        }

        @Volatile
        private var userStore: MutexDataStore? = null

        fun getUserStore(context: Context): MutexDataStore {
            return userStore ?: synchronized(lock) {
                userStore ?: run {
                    val preferences = getPrefStore(context)
                    val instance = MutexDataStore(preferences)
                    userStore = instance
                    instance
                }
            }
        }

        @Volatile
        private var dataManager: AdShowProvider? = null

        /**
         * Builds the central data graph. The Room database is created only on the first successful
         * call; later calls return the cached SdkComponents and never rebuild it. Each getter
         * called below may build further dependencies under the lock; for example, getDownloader
         * builds the request executor, which in turn builds the cache store and repository holder.
         */
        fun getDataManager(context: Context): AdShowProvider {
            return dataManager ?: synchronized(lock) {
                dataManager ?: run {
                    // Room brings the "tormera" database from any older schema to the current one
                    // by chaining these steps in order. Opening from a version with no path fails
                    // unless a matching migration is added to this list, such as MIGRATION_9_10
                    // for a new schema.
                    val database = Room.databaseBuilder(context, TormeraDatabase::class.java, "tormera")
                        .addMigrations(
                            StorableMigrations.MIGRATION_1_2,
                            StorableMigrations.MIGRATION_2_3,
                            StorableMigrations.MIGRATION_3_4,
                            StorableMigrations.MIGRATION_4_5,
                            StorableMigrations.MIGRATION_5_6,
                            StorableMigrations.MIGRATION_6_7,
                            StorableMigrations.MIGRATION_7_8,
                            StorableMigrations.MIGRATION_8_9
                        )
                        .build()
                    // The result is discarded; this makes the preference store exist before the
                    // other getters run, though each of them would create it anyway.
                    getPrefStore(context)
                    val displayController = getDisplayController(context)
                    val httpClient = getHttpClient(context)
                    val analyticsTracker = getAnalyticsTracker(context)
                    val repositoryHolder = getRepositoryHolder(context)
                    val adLoader = getAdLoader(context)
                    val downloader = getDownloader(context)
                    // Receives metaState and objectIdState straight from the repository holder
                    // rather than the holder itself.
                    val param = EventDataProvider(
                        downloader,
                        displayController,
                        httpClient,
                        analyticsTracker,
                        repositoryHolder.metaState,
                        repositoryHolder.objectIdState,
                        adLoader
                    )
                    val cacheStore = getCacheStore(context)
                    val propertyManager = PayloadFilter(cacheStore)
                    val dataSource = getDataSource(context)
                    // timerService has no getter of its own, so it is created inline with the same
                    // double-checked pattern and is only ever built through getDataManager.
                    val timerService = timerService ?: synchronized(lock) {
                        timerService ?: run {
                            val preferences = getPrefStore(context)
                            val instance = StorageHolder(preferences)
                            timerService = instance
                            instance
                        }
                    }
                    val sessionStore = getSessionStore(context)
                    val param2 = AppPriorityProvider(repositoryHolder.metaState)
                    val tracker = AnalyticsTracker(SdkComponents::class.simpleName!!)
                    val instance = SdkComponents(tracker)
                    // The instance is published only after initialize returns. If initialize
                    // throws, dataManager stays null and the next call retries from the start,
                    // including building a new database.
                    instance.initialize(
                        startTimeMillis,
                        context,
                        database,
                        displayController,
                        propertyManager,
                        param,
                        dataSource,
                        timerService,
                        sessionStore,
                        param2
                    )
                    dataManager = instance
                    instance
                }
            }
        }

        /**
         * Declared after getDataManager but initialized with the companion like the other fields;
         * only the inline block in getDataManager writes it.
         */
        @Volatile
        private var timerService: StorageHolder? = null
    }
}
