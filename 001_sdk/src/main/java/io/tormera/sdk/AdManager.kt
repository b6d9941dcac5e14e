package io.tormera.sdk

import android.app.Activity
import androidx.annotation.UiThread
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Holds the SDK components and drives initialization, ad display, banner view creation and teardown.
 */
internal class AdManager(
    internal val networkMonitor: NetworkMonitor, internal val repository: AdRepository,
    internal val logger: Logger,
) {
    lateinit var monotonicClock: TimeTracker
    lateinit var fileSystem: AdSessionState
    lateinit var fullscreenAdPicker: AdPicker
    lateinit var bannerAdPicker: AdPicker
    lateinit var imageLoader: ConfigProvider2
    lateinit var imageCache: ImageFileLoader
    lateinit var cache: RemoteStorage
    lateinit var adAssetCacheCleaner: AdCacheManager
    lateinit var breathMonitor: BreathMonitor
    lateinit var synchronizer: DataSynchronizerGroup
    lateinit var controller: SdkComponents
    lateinit var manifestSynchronizer: AsyncFetchScheduler
    lateinit var activePurchasesSynchronizer: PurchaseSync
    lateinit var bannerAdRoller: BannerAdRoller
    lateinit var inAppPurchaseManager: InAppPurchaseManager
    lateinit var installReferrerTracker: InstallReferrerTracker
    lateinit var rewardsManager: ItemCache
    lateinit var purchaseReminder: ChaserAdManager

    internal val callbackScheduled: AtomicBoolean = AtomicBoolean(false)
    internal val pendingCallback = AtomicReference<(() -> Unit)?>(null)

    /**
     * Releases banner views, billing connection and cached state.
     */
    fun tearDown() {
        // The stored callback and its flag are reset first, so a later initializeAsync starts with
        // no leftover onReady and no stale schedule flag.
        pendingCallback.set(null)
        callbackScheduled.set(false)
        synchronizer.onLoaded()
        synchronizer.onFailed()
        rewardsManager.subscription?.unsubscribe()

        val roller = bannerAdRoller
        // Each view is destroyed before the list is replaced. Replacing the list alone would drop
        // the references without calling destroy.
        roller.adViews.forEach { it.view.destroy() }
        roller.adViews = ArrayList()
        roller.adViewListener = null
        roller.monetizationController = null
        roller.rollJob?.cancel()

        val billing = inAppPurchaseManager.billingConnection
        // The connection is ended only when a client exists. Nulling it afterwards makes a
        // repeated destroy skip this step.
        billing.billingClient?.endConnection()
        billing.billingClient = null
        billing.breathSubscription?.unsubscribe()
        billing.breathSubscription = null

        AdActivityRegistry.communications.clear()
    }

    /**
     * Selects an ad for [adFlowSource] from local storage and reports the outcome.
     *
     * @throws ShowError if ads are disabled or an in-game purchase is pending
     */
    @Throws(ShowError::class)
    fun showAd(adFlowSource: AdFlowSource): Boolean {
        val service = controller.service
        // The show path's checks: ads enabled online or offline, and a pending purchase drops the
        // purchase ads.
        AdsValidator.checkAdsEnabled(service.configProvider, service.breathMonitor)
        val ads = AdsValidator.filterNonPurchaseAds(service.repository.session.rewards, service.activePurchasesCache.isEnabled())
        val selector = service.fullscreenVideoAdPicker
        val candidates = selector.eligibleAds(ads)
        val primary = try {
            selector.findPreferredAd(adFlowSource, candidates)
        } catch (exception: AdPicker.NoAdException) {
            AdsValidator.selectAd(ads, null, adFlowSource)
            return true
        }
        // When the source yields no primary ad, the fallback is picked from the same
        // filtered and sorted candidates.
        val selection = primary ?: selector.selectBestAd(candidates, adFlowSource, false)
        AdsValidator.selectAd(ads, selection, adFlowSource)
        return true
    }

    /**
     * Initializes the SDK services: storage cleanup, clock, install referrer, billing, manifest sync
     * and active purchases. A failed manifest sync is passed to [onError]; any other failure is rethrown.
     *
     * @param onError called with the exception raised by the manifest sync
     * @param onReady stored as the pending callback after an error was reported
     */
    suspend fun initializeAsync(onError: (Exception) -> Unit, onReady: () -> Unit) {
        // The stored ads are loaded before any of the sync steps below run.
        repository.session.clearRewards()
        monotonicClock.reset()
        installReferrerTracker.connectReferrerClient()
        inAppPurchaseManager.connect()

        // Only the manifest sync's exception is captured here. Failures from the earlier steps or
        // from purchase sync propagate to the caller.
        val error: Exception? = try {
            // The manifest sync is started only once.
            if (!manifestSynchronizer.started.getAndSet(true)) {
                // The flag is set before the fetch, so if it throws, the flag stays true and later
                // calls never start the sync again.
                manifestSynchronizer.fetchIfIdle()
            }
            null
        } catch (exception: Exception) {
            exception
        }

        // Purchase sync, the rewards cache and the synchronizers run even when the manifest sync
        // failed.
        activePurchasesSynchronizer.synchronizePurchases()
        rewardsManager.refreshCache()
        synchronizer.onShown()
        if (error != null) {
            onError.invoke(error)
            pendingCallback.set(onReady)
            // onReady runs here only if callbackScheduled was already true. Taking it with
            // getAndSet(null) clears it, so it runs at most once.
            if (callbackScheduled.getAndSet(false)) {
                val readyCallback: (() -> Unit)? = pendingCallback.getAndSet(null)
                readyCallback?.invoke()
            }
        }
    }

    /**
     * Creates a new [TormeraAdView] for [activity], registers lifecycle callbacks once per activity,
     * copies content from an existing banner view if there is one, and adds the view to the roller.
     * Must be called on the main thread.
     */
    @UiThread
    fun createBannerView(activity: Activity, listener: AdViewListener): TormeraAdView {
        val roller = bannerAdRoller
        val hashCode = activity.hashCode()
        // Activities are tracked by hashCode, so lifecycle callbacks are registered once per hash.
        if (!roller.adIds.contains(hashCode)) {
            roller.adIds.add(hashCode)
            activity.application.registerActivityLifecycleCallbacks(ActivityLifecycleObserver(roller, hashCode))
        }
        // The latest call's activity and listener replace the roller's current ones.
        roller.selectedAdId = hashCode
        roller.adViewListener = listener

        val view = TormeraAdView(roller, listener, activity)
        // Content is copied from the first, oldest entry in the list.
        val existingView = roller.adViews.map { it.view }.firstOrNull()
        if (existingView != null) {
            view.copyContentFromExistingView(existingView, roller)
        }
        // The list is replaced with a new one rather than mutated, just as destroy swaps in a
        // fresh list.
        roller.adViews = roller.adViews + CreatedBannerContext(hashCode, view, listener)

        return view
    }
}
