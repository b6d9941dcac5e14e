/*
 * Coordinates the SDK's collaborators over a session. start clears rewards, resets the clock,
 * connects referrer and billing, syncs manifest, purchases and rewards, then starts the
 * synchronizer and attaches the reminder. release tears these down, and createAdView wires banner
 * views into the shared BannerAdRoller. runAdFlow picks a fullscreen ad and passes it to
 * AdsValidator. start and release share the pendingCallback/callbackPending pair that defers the
 * start callback.
 */
package io.tormera.sdk

import android.app.Activity
import androidx.annotation.UiThread
import io.tormera.sdk.internal.monitor.AppStateMonitor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class SdkController(
    private val networkMonitor: AppState,
    private val repository: AdRepository,
    private val logger: Logger,
) {

    /**
     * Every lateinit field here must be assigned before a method reads it, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var monotonicClocking: TimeTracker
    private lateinit var configStore: ConfigStore
    private lateinit var adMediator: AdPicker
    private lateinit var fallbackAdMediator: AdPicker
    private lateinit var adLoader: ImageLoader
    private lateinit var billingManager: BillingHelper
    private lateinit var analytics: ResourceDownloader
    private lateinit var consentManager: ActivityActionHandler
    private lateinit var permissionsManager: AdScreenHost
    private lateinit var lifecycleHelper: AdAssetCacheCleaner
    private lateinit var appStateMonitor: AppStateMonitor
    private lateinit var adPreloader: BreathMonitor
    lateinit var synchronizer: Lifecycle
    private lateinit var controller: AppSheetModule
    lateinit var rewardsManager: RewardsManager
    private lateinit var manifestSynchronizer: AdFetchManager
    lateinit var inAppPurchaseManager: BillingManager
    private lateinit var activePurchasesSynchronizer: PurchaseSyncManager

    private lateinit var bannerAdRoller: BannerAdRoller
    private lateinit var googlePlayInstallReferrerTracker: InstallReferrerTracker

    private lateinit var purchaseReminder: ChaserAdController

    /**
     * Holds the start callback until it is run; getAndSet(null) when invoking means it fires at
     * most once.
     */
    private val pendingCallback: AtomicReference<(() -> Unit)?> = AtomicReference(null)
    /**
     * When already true as start finishes with an error, start clears it and runs the stored
     * callback immediately.
     */
    private val callbackPending = AtomicBoolean(false)

    /**
     * Runs the start-up synchronisation. A failing manifest sync does not stop the
     * remaining steps; it is reported through [onError] once they are done.
     */
    suspend fun start(
        activity: Activity,
        onError: (Exception) -> Unit,
        callback: () -> Unit
    ) {
        // Stored rewards are wiped before refreshCache later rebuilds the reward state.
        repository.adSourceDao().clearRewards()
        monotonicClocking.reset()
        googlePlayInstallReferrerTracker.connectReferrerClient()
        inAppPurchaseManager.connectBilling()
        // A manifest failure is kept here so purchase sync, reward refresh, synchronizer start and
        // attach still run before it is reported.
        var error: Exception? = null
        try {
            manifestSynchronizer.fetchIfIdle()
        } catch (e: Exception) {
            error = e
        }
        activePurchasesSynchronizer.synchronizePurchases()
        rewardsManager.refreshCache()
        synchronizer.start()
        purchaseReminder.attach(activity)
        // The callback is stored only on the error path, after onError has run; a successful start
        // never touches it.
        if (error != null) {
            onError(error)
            pendingCallback.set(callback)
            if (callbackPending.getAndSet(false)) {
                pendingCallback.getAndSet(null)?.invoke()
            }
        }
    }

    fun release() {
        // Clearing both halves of the handshake stops a callback stored by an earlier start from
        // firing later.
        pendingCallback.set(null)
        callbackPending.set(false)
        synchronizer.stop()
        synchronizer.reset()
        rewardsManager.subscription?.unsubscribe()
        // Each banner view is destroyed before the list is replaced, so no destroyed view stays
        // reachable through the roller.
        val roller = bannerAdRoller
        for (entry in roller.bannerViews) {
            entry.view.destroy()
        }
        roller.bannerViews = arrayListOf()
        roller.listener = null
        roller.activeAd = null
        roller.rollingJob.cancel()
        // The client is ended and its reference nulled, so a second release finds null and skips
        // endConnection.
        val billingConnection = inAppPurchaseManager.billingConnection
        billingConnection.billingClient?.endConnection()
        billingConnection.billingClient = null
        billingConnection.connectionSubscription?.unsubscribe()
        billingConnection.connectionSubscription = null
        AdActivityRegistry.activeAds.clear()
    }

    /**
     * Creates a new Banner [TormeraAdView]
     */
    @UiThread
    fun createAdView(
        activity: Activity,
        listener: AdViewListener
    ): TormeraAdView {
        val roller = bannerAdRoller
        val hashCode = activity.hashCode()
        // Lifecycle callbacks are registered once per activity hash code; later views for the same
        // activity reuse that registration.
        if (!roller.registeredActivities.contains(hashCode)) {
            roller.registeredActivities.add(hashCode)
            roller.logger.log("registerActivityLifecycleCallback - initial = $hashCode")
            activity.application.registerActivityLifecycleCallbacks(BannerLifecycleCallbacks(roller, hashCode))
        }
        roller.currentActivityHash = hashCode
        roller.listener = listener
        val view = TormeraAdView(roller, listener, activity)
        // Reuse the content of a banner that is already shown
        roller.bannerViews.map { it.view }.firstOrNull()?.let { existing ->
            view.copyContentFromExistingView(existing, roller)
        }
        // Appends by building a new list rather than mutating the existing one.
        roller.bannerViews = roller.bannerViews + BannerViewEntry(hashCode, view, listener)
        return view
    }

    /**
     * Picks an ad for [adFlowSource] and hands the choice to [AdsValidator].
     *
     * @returns always `true`
     */
    @Throws(ShowError::class)
    internal fun runAdFlow(
        adFlowSource: AdFlowSource
    ): Boolean {
        val showFlow = controller.showFlow
        // Runs before any ad lookup, so a disabled state stops the flow before the database is
        // read.
        AdsValidator.checkAdsEnabled(showFlow.configProvider, showFlow.breathMonitor)
        // Find an appropriate ad source to show
        val ads = showFlow.repository
            .adSourceDao()
            .getAll()
            .run {
                // Purchase-related ads are filtered using whether the active-purchases cache is
                // enabled.
                AdsValidator.filterNonPurchaseAds(this, showFlow.activePurchasesCache.isEnabled())
            }
        val picker = showFlow.fullscreenVideoAdPicker
        // Modifiers are applied first and priorities second, so the logged ids reflect the final
        // order.
        val sources = picker.applyPriorities(picker.productionModifierSequence(ads))

        picker.logger.log(sources.joinToString { it.id })

        // Retrieve preferred ad to show if any
        val preferredAd = try {
            picker.findPreferredAd(adFlowSource, sources)
        } catch (e: AdPicker.NoAdException) {
            // With no ad available, AdsValidator still receives the full list with a null choice,
            // and the flow returns early.
            AdsValidator.selectAd(ads, null, adFlowSource)
            return true
        }

        // Try looking for a valid ad source
        val preferredAdSource = preferredAd ?: picker
            .selectBestAd(sources, adFlowSource, false)
        AdsValidator.selectAd(ads, preferredAdSource, adFlowSource)
        return true
    }
}
