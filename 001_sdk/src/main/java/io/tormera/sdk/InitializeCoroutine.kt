/*
 * Runs one SDK initialization as a suspend block. It runs `MainThreadInit` on the main thread,
 * then flushes and initializes the ad session, then checks the API key. Next it builds caches,
 * loaders, synchronizers, pickers and trackers from `SdkContainer.provider` and stores each on a
 * field of a new `AdManager`. Later constructors read fields assigned earlier (`fileSystem`,
 * `imageCache`, `cache`, `breathMonitor`, `rewardsManager`), so the assignment order matters.
 * Last, it calls `initializeAsync` with success and error callbacks that share an `AtomicBoolean`
 * and `initAttempts`, then attaches the purchase reminder to the activity. Any exception, such as
 * an invalid key, escapes `invoke`.
 */
package io.tormera.sdk

import android.app.Activity
import android.content.Context
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * `initAttempts` is a `Ref.IntRef`, so both callbacks built below change the same counter the
 * caller holds, not a copy.
 */
internal class InitializeCoroutine(
    private val adSession: AdSession,
    private val appContext: Context,
    private val apiKey: String,
    private val repository: AdRepository,
    private val activity: Activity,
    private val initAttempts: Ref.IntRef,
    private val listener: InitializationListener,
    private val onError: (Throwable) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // Suspends until the main-thread block finishes, so the session flush and initialize below
        // always run after it. The block's result is discarded.
        withContext(Dispatchers.Main, MainThreadInit(appContext))
        adSession.flush()
        adSession.initialize(appContext)
        val cleanApiKey = apiKey.filter { !it.isWhitespace() }
        // The key passes only if it has no whitespace and is exactly 16 characters long. A
        // 16-character key with a space inside fails the first check, and a clean 15-character key
        // fails the second. The session is already initialized when this check fails.
        if (!(cleanApiKey == apiKey && cleanApiKey.length == 16)) {
            // Thrown out of `invoke`, so none of the components below are built for a bad key.
            throw InitError(InitError.Type.INVALID_API_KEY)
        }
        // Builds a debug line that carries the config store's session uuid.
        val clientRequestIdsBaseResponse =
            StringBuilder("[AdIntegrationManager] initializing with [").append(
                SdkContainer.provider.configStore(appContext).session.uuid
            ).append("][6.3.0]")
        Log.d("AdsSdk", clientRequestIdsBaseResponse.toString())
        val networkMonitor = SdkContainer.provider.networkMonitor(appContext)
        SdkContainer.provider.batteryMonitor(appContext).registerReceiver()
        // Only the network monitor, repository and logger are passed in here; every other
        // collaborator is assigned to a field further down.
        val adController = AdManager(
            networkMonitor,
            repository,
            TaggedLogger(ClassNameUtils.getSimpleClassName(AdManager::class.java))
        )
        TormeraAds.mainPurchaseObserver = PurchaseObserverStub()
        val startElapsedTime = SdkContainer.startElapsedTime
        val monotonicClock = SdkContainer.provider.monotonicClock(appContext)
        val purchaseObserver = TormeraAds.mainPurchaseObserver
        val configStore = SdkContainer.provider.configStore(appContext)
        val httpClient = SdkContainer.provider.httpClient(appContext)
        val storage = SdkContainer.provider.storage(appContext)
        val productCache = SdkContainer.provider.productCache(appContext)
        val manifestCache = SdkContainer.provider.manifestCache(appContext)
        val configProvider = SdkContainer.provider.configProvider(appContext)
        val billingConfigCache = SdkContainer.provider.billingConfigCache(appContext)
        // Shared across initializations; created once under the container lock.
        val activePurchasesCache: StorageOperations = SdkContainer.activePurchasesCache
            ?: synchronized(SdkContainer.lock) {
                // Reads the field again inside the lock. If two initializations race past the
                // unlocked read, the second one reuses the first one's tracker instead of building
                // another.
                SdkContainer.activePurchasesCache ?: run {
                    val purchaseCache = SdkContainer.provider.productCache(appContext)
                    val emitter = PlatformIsUnityCheck(SdkContainer.provider)
                    val trackerLogger = AdLogger(StorageOperations::class.simpleName!!)
                    SdkContainer.provider.ioScope()
                    val tracker = ActivePurchaseTracker(
                        purchaseCache,
                        emitter,
                        trackerLogger,
                        Dispatchers.IO
                    )
                    // Stored before the block returns, so later runs take the unlocked fast path.
                    SdkContainer.activePurchasesCache = tracker
                    tracker
                }
            }
        val capabilitiesCache = SdkContainer.provider.capabilitiesCache(appContext)
        val userContextCache = SdkContainer.provider.userContextCache(appContext)
        val sessionDepthCache = SdkContainer.provider.sessionDepthCache(appContext)
        val userContextMonitor = SdkContainer.provider.timerService()
        adController.logger
        adController.monotonicClock = monotonicClock
        val adSessionState = AdSessionState(
            appContext,
            AdLogger(LogTags.tagOf(AdSessionState::class.java))
        )
        // `AssetStore` and both pickers' `StoragePaths` read `adController.fileSystem`, so it
        // must be set first.
        adController.fileSystem = adSessionState
        val imageFileLoader = ImageFileLoader(
            adSessionState,
            AdLogger(LogTags.tagOf(ImageFileLoader::class.java))
        )
        // Must be assigned before `ImageLoaderImpl` and `AdCacheManager` read
        // `adController.imageCache`.
        adController.imageCache = imageFileLoader
        adController.imageLoader = ImageLoaderImpl(
            httpClient,
            imageFileLoader,
            TaggedLogger(ClassNameUtils.getSimpleClassName(ImageLoaderImpl::class.java))
        )
        val assetStore = AssetStore(
            adController.fileSystem,
            AdLogger(LogTags.tagOf(AssetStore::class.java))
        )
        // `AssetLoader` later reads `adController.cache`, so this assignment has to come first.
        adController.cache = assetStore
        val appSheetManager = PreloadedAppSheetManager(
            networkMonitor,
            MetaConfigReader(manifestCache.advertiserStore),
            appContext,
            TaggedLogger(ClassNameUtils.getSimpleClassName(PreloadedAppSheetManager::class.java)),
            Dispatchers.IO,
            Dispatchers.Main
        )
        // This one cleaner instance is shared by `AdSyncManager`, `ItemCache` and `SdkComponents`.
        adController.adAssetCacheCleaner = AdCacheManager(
            assetStore,
            adController.imageCache,
            repository.session,
            repository.pendingItemStore,
            appSheetManager,
            TaggedLogger(ClassNameUtils.getSimpleClassName(AdCacheManager::class.java))
        )
        SdkContainer.provider.init()
        val breathMonitor = SdkContainer.provider.breathMonitor(appContext)
        adController.breathMonitor = breathMonitor
        // Its `billingConnection` is handed on to `AdSyncManager` and `PurchaseSync`, so both use
        // the same connection.
        adController.inAppPurchaseManager = InAppPurchaseManager(
            appContext,
            breathMonitor,
            manifestCache,
            purchaseObserver,
            billingConfigCache,
            activePurchasesCache,
            productCache,
            repository.analytics,
            AdLogger(LogTags.tagOf(InAppPurchaseManager::class.java)),
            Dispatchers.IO
        )
        val assetLoader = AssetLoader(
            httpClient,
            adController.cache,
            AdLogger(LogTags.tagOf(AssetLoader::class.java))
        )
        // The same preloader is passed to both `AdSyncManager` and `AssetSyncManager`.
        val assetPreloader = AdResolverImpl(
            assetLoader,
            adController.imageLoader,
            TaggedLogger(ClassNameUtils.getSimpleClassName(AdResolverImpl::class.java)),
            Dispatchers.IO
        )
        val adFlowCoordinator = InAppProductSource(
            adController.inAppPurchaseManager,
            productCache,
            TaggedLogger(ClassNameUtils.getSimpleClassName(InAppProductSource::class.java)),
            Dispatchers.IO
        )
        // Receives the raw `apiKey`, which the check above guarantees already equals its
        // whitespace-free form.
        val manifestRepository = ManifestRepository(
            apiKey,
            configStore,
            httpClient,
            billingConfigCache,
            activePurchasesCache,
            userContextCache,
            sessionDepthCache,
            SdkContainer.provider.appPurchaseTracker(),
            SdkContainer.provider.ownedGoogleProductsCache(appContext),
            startElapsedTime,
            AdLogger(LogTags.tagOf(ManifestRepository::class.java)),
            ElapsedRealtimeClock
        )
        val lockedStore = SdkContainer.provider.lockedStore(appContext)
        // `AdSyncManager` (through `UserContextCanceller`) and `AsyncFetchScheduler` both get this
        // single saver, so they act on the same user-context state.
        val userContextSaver = UserContextSaver(userContextCache, SdkContainer.gson)
        // `CancelSyncAction` wraps `adController` itself, and `storage` fills two parameter slots.
        val adSyncManager = AdSyncManager(
            appContext,
            manifestRepository,
            repository,
            lockedStore,
            storage,
            manifestCache,
            capabilitiesCache,
            storage,
            adController.adAssetCacheCleaner,
            adController.inAppPurchaseManager.billingConnection,
            activePurchasesCache,
            appSheetManager,
            assetPreloader,
            adFlowCoordinator,
            monotonicClock,
            AdLogger(LogTags.tagOf(AdSyncManager::class.java)),
            Dispatchers.IO,
            CancelSyncAction(adController),
            UserContextCanceller(userContextSaver)
        )
        val manifestSynchronizer = AsyncFetchScheduler(
            adSyncManager,
            adController.breathMonitor,
            AdLogger(LogTags.tagOf(AsyncFetchScheduler::class.java)),
            configProvider,
            adController.networkMonitor,
            userContextMonitor,
            userContextSaver,
            Dispatchers.IO,
            ElapsedRealtimeClock
        )
        // Must be set before `DataSynchronizerGroup` reads it into its list.
        adController.manifestSynchronizer = manifestSynchronizer
        // Assigned to `adController` before the group below reads it into its list.
        val activePurchasesSynchronizer = PurchaseSync(
            adController.breathMonitor,
            adController.inAppPurchaseManager.billingConnection,
            repository.analytics,
            configProvider,
            AdLogger(LogTags.tagOf(PurchaseSync::class.java)),
            Dispatchers.IO
        )
        adController.activePurchasesSynchronizer = activePurchasesSynchronizer
        // Members run in list order: manifest fetch, asset sync, preload, active purchases, tracker
        // pings.
        adController.synchronizer = DataSynchronizerGroup(
            listOf(
                adController.manifestSynchronizer,
                AssetSyncManager(
                    adController.breathMonitor,
                    repository.session,
                    assetPreloader,
                    TaggedLogger(ClassNameUtils.getSimpleClassName(AssetSyncManager::class.java)),
                    Dispatchers.IO
                ),
                PreloadCoordinator(
                    adController.breathMonitor,
                    repository.session,
                    adFlowCoordinator,
                    AdLogger(LogTags.tagOf(PreloadCoordinator::class.java)),
                    Dispatchers.IO
                ),
                adController.activePurchasesSynchronizer,
                SyncController(
                    adController.breathMonitor,
                    repository.config,
                    TrackerGroup(
                        listOf(
                            TrackingEventSender(configStore, httpClient, repository, TaggedLogger(ClassNameUtils.getSimpleClassName(TrackingEventSender::class.java)), Dispatchers.IO),
                            AdjustClickTracker(configStore, httpClient, repository, TaggedLogger(ClassNameUtils.getSimpleClassName(AdjustClickTracker::class.java)), Dispatchers.IO),
                            AppsFlyerEventSender(configStore, httpClient, repository, TaggedLogger(ClassNameUtils.getSimpleClassName(AppsFlyerEventSender::class.java)), Dispatchers.IO)
                        ),
                        TaggedLogger(ClassNameUtils.getSimpleClassName(TrackerGroup::class.java)),
                        Dispatchers.IO
                    ),
                    TaggedLogger(ClassNameUtils.getSimpleClassName(SyncController::class.java)),
                    Dispatchers.IO
                )
            )
        )
        // Must be set before `SdkComponents`, `BannerAdRoller` and `ChaserAdManager`, which all
        // take `adController.rewardsManager`.
        adController.rewardsManager = ItemCache(
            adController.breathMonitor,
            repository.pendingItemStore,
            adController.adAssetCacheCleaner,
            configProvider,
            TaggedLogger(ClassNameUtils.getSimpleClassName(ItemCache::class.java)),
            Dispatchers.IO
        )
        val appStore = PlayStoreActionHandler(
            TaggedLogger(ClassNameUtils.getSimpleClassName(PlayStoreActionHandler::class.java))
        )
        // Built before `SdkComponents`, which takes the fullscreen picker. The banner picker is
        // needed only by `BannerAdRoller`, so it comes later.
        adController.fullscreenAdPicker = AdPicker(
            AdPickerType.FULLSCREEN,
            configProvider,
            storage,
            adController.fileSystem.storage,
            TaggedLogger(ClassNameUtils.getSimpleClassName(AdPicker::class.java))
        )
        adController.controller = SdkComponents(
            adController.breathMonitor,
            repository,
            storage,
            configProvider,
            capabilitiesCache,
            appStore,
            adController.inAppPurchaseManager,
            activePurchasesCache,
            appSheetManager,
            adController.adAssetCacheCleaner,
            adController.rewardsManager,
            adController.imageLoader,
            adController.fullscreenAdPicker
        )
        // The logger tag becomes "Banner" + "AdPicker" = "BannerAdPicker", which keeps its log
        // lines apart from the fullscreen picker's "AdPicker".
        adController.bannerAdPicker = AdPicker(
            AdPickerType.BANNER,
            configProvider,
            storage,
            adController.fileSystem.storage,
            TaggedLogger("Banner" + AdPicker::class.simpleName!!)
        )
        // Unlike most components here, the banner roller gets `Dispatchers.Main` as its
        // dispatcher.
        adController.bannerAdRoller = BannerAdRoller(
            adController.breathMonitor,
            storage,
            repository,
            appStore,
            configProvider,
            adController.rewardsManager,
            adController.imageLoader,
            adController.bannerAdPicker,
            adController.inAppPurchaseManager,
            AdLogger(LogTags.tagOf(BannerAdRoller::class.java)),
            Dispatchers.Main
        )
        // Gets the same `lockedStore` that `AdSyncManager` was given.
        adController.installReferrerTracker = InstallReferrerTracker(
            appContext,
            lockedStore,
            repository.analytics,
            TaggedLogger(ClassNameUtils.getSimpleClassName(InstallReferrerTracker::class.java)),
            Dispatchers.IO
        )
        // Gets both the Main and IO dispatchers. Its `attach` call below runs only after
        // `initializeAsync` returns.
        adController.purchaseReminder = ChaserAdManager(
            adController.breathMonitor,
            adController.rewardsManager,
            configProvider,
            adController.imageLoader,
            adController.inAppPurchaseManager,
            repository,
            TaggedLogger(ClassNameUtils.getSimpleClassName(ChaserAdManager::class.java)),
            Dispatchers.Main,
            Dispatchers.IO
        )
        adController.logger
        // This shared flag lets the error and success callbacks coordinate, and it is read again
        // after `initializeAsync`.
        val atomicBoolean = AtomicBoolean(false)
        val initSuccessCallback = InitSuccessCallback(
            atomicBoolean,
            adSession,
            adController,
            initAttempts,
            listener,
            networkMonitor
        )
        // The error callback gets `onError`, `adController` and the shared attempt counter. The
        // success callback also holds the session, listener and network monitor.
        adController.initializeAsync(
            InitErrorCallback(atomicBoolean, onError, adController, initAttempts),
            initSuccessCallback
        )
        // The reward reminder attaches to the game's activity once the sync has run.
        withContext(Dispatchers.Main) { adController.purchaseReminder.attach(activity) }
        // If `initializeAsync` returns with the flag still false, success is reported here directly.
        if (!atomicBoolean.get()) {
            // Called directly on the current dispatcher, not through `initializeAsync`.
            initSuccessCallback.invoke()
        }
    }
}
