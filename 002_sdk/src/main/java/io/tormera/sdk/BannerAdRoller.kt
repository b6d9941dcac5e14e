/*
 * Rotates banner ads across every registered banner view on a timer. startRolling launches one
 * coroutine that picks an ad, builds its monetization handler and controller, pushes the content
 * to all views and reports the impression. stopRolling cancels that coroutine and banks the time
 * already spent in the current interval, so a later restart waits only for the rest of it. The
 * rolling flag, the current job, the interval timing fields and the view list are shared by the
 * start, stop, roll, click and view-destroyed paths.
 */
package io.tormera.sdk

import android.app.Activity
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

internal class BannerAdRoller(
    val monitor: BreathMonitor,
    val bannerStorage: BannerStorage,
    val repository: AdRepository,
    val appStore: ActivityActionHandler,
    val configProvider: ConfigProvider,
    val rewardsManager: ItemCache,
    val imageLoader: ConfigProvider2,
    val bannerAdPicker: AdPicker,
    val inAppPurchaseManager: InAppPurchaseManager,
    val logger: Logger,
    val mainDispatcher: CoroutineDispatcher
) : AdViewActionListener, AdViewClickListener {

    /**
     * Each monitor update launches a fresh main-dispatcher coroutine and hands the new state to
     * updateAppState.
     */
    val stateSubscription =
        monitor.subscribe {
            CoroutineScope(mainDispatcher).launch { updateAppState(it) }
        }

    var adViews = listOf<CreatedBannerContext>()
    val adIds = mutableListOf<Int>()
    var selectedAdId: Int? = null

    var adViewListener: AdViewListener? = null
    var monetizationController: AdViewController? = null
    /**
     * Held atomically so that only the caller that flips it from false to true starts a job, and
     * only the one that flips it back to false stops it.
     */
    val rollingActive = AtomicBoolean(false)

    /**
     * These three flags are read together by isReady.
     */
    var canShow = true
    var isForeground = true
    var hasView = false
    var rollJob: Job? = null
    /**
     * The limit is in seconds, so a limit of 30 gives 30000 ms between rolls.
     */
    val rollIntervalMs: Long = (configProvider.getConfig()?.bannerAdRollerTimeoutSeconds ?: 20) * 1000L

    /**
     * The wall-clock time at which the current timing segment began, set on each start and
     * whenever the loop resets the segment.
     */
    var segmentStartMs: Long = 0L
    /**
     * Milliseconds banked by earlier stops that count toward the next roll.
     */
    var elapsedMs: Long = 0L
    /**
     * Makes the very first roll after construction run without a wait, and it is not set back to
     * true afterwards.
     */
    var firstRoll: Boolean = true

    companion object {
        /**
         * True only when all three flags are set.
         */
        fun isReady(bannerAdRoller: BannerAdRoller): Boolean {
            return bannerAdRoller.canShow && bannerAdRoller.isForeground && bannerAdRoller.hasView
        }
    }

    /**
     * Runs on the main dispatcher by way of the subscription above.
     */
    private fun updateAppState(breathState: BreathState) {
        AppStateUpdateCoroutine(breathState, this).run()
    }

    /**
     * Start the rolling and keep rolling in the interval of the value of [rollIntervalMs].
     */
    fun startRolling() {
        // Returns without setting the rolling flag, so a later call can still start once views
        // exist.
        if (adViews.isEmpty()) {
            return
        }

        val wasActive = rollingActive.getAndSet(true)
        if (wasActive) {
            return
        }

        // A job that is still alive is reused rather than replaced.
        val job = rollJob
        if (job == null || job.isCancelled) {
            analytics.trackEvent(AnalyticEventMeta("show_succeeded"), AdType.BANNER)

            segmentStartMs = System.currentTimeMillis()

            rollJob = CoroutineScope(mainDispatcher).launch {
                while (rollingActive.get()) {
                    if (firstRoll) {
                        firstRoll = false
                    } else {
                        val rollMs = System.currentTimeMillis() - segmentStartMs
                        var waitTime = rollIntervalMs

                        // If the banked and current time already exceed the interval, both reset
                        // and the full interval is awaited. Otherwise only the rest is awaited.
                        // For example, a stop after 15000 ms of a 20000 ms interval followed by a
                        // restart gives 20000 - (0 + 15000) = 5000 ms.
                        if (rollMs + elapsedMs > rollIntervalMs) {
                            elapsedMs = 0L
                            segmentStartMs = System.currentTimeMillis()
                        } else {
                            val elapsedTotal = rollMs + elapsedMs
                            waitTime = waitTime - elapsedTotal
                        }

                        delay(waitTime)
                    }

                    rollOnce()
                }
            }
        }
    }

    private suspend fun rollOnce() {
        // Failure and impression callbacks go only to views whose activityHash matches
        // selectedAdId, while the content update below reaches every view.
        val selectedAdAdViews = adViews.filter { it.activityHash == selectedAdId }
        // On failure, arePreconditionsValid has already notified every view, so this returns
        // quietly.
        if (!arePreconditionsValid()) return

        val availableAds = repository.session.rewards
        val ad =
            bannerAdPicker.pickAd(availableAds, AdFlowSource.TriggerAdFlowSource())
        if (ad == null) {
            logger.log("showNextBannerAd - NO_AD_AVAILABLE")
            selectedAdAdViews.forEach {
                it.listener.onShowFailed(
                    null,
                    ShowError(
                        type = ShowError.Type.NO_AD_AVAILABLE
                    )
                )
            }
            return
        }

        val adPerformance = Ad(
            AdType.BANNER,
            UuidGenerator.INSTANCE.generateUuid().toString(),
            ad.ad,
            AdFlowSource.TriggerAdFlowSource(),
            SegmentControlState.NOT_NEEDED,
            emptyMap()
        )
        val adProvider = adPerformance.advertising.createAdProvider()

        val logoUrl = adProvider.iconUrl
        val caption = adProvider.name
        val subtitleResolver = adProvider.subtitleResolver
        var logo: LocalImage? = null
        if (logoUrl != null) {
            logo = imageLoader.getConfig(logoUrl)
        }
        val titleResolver = adProvider.titleResolver

        // An in-app purchase takes precedence over a target app. An ad with neither throws out of
        // the roll coroutine.
        val adViewManager = if (adPerformance.advertising.inAppPurchase != null) {
            MonetizationActionHandler(
                AnalyticsTracker(ClassNameUtils.getSimpleClassName(MonetizationActionHandler::class.java)),
                repository,
                adPerformance,
                inAppPurchaseManager,
                Dispatchers.IO
            )
        } else if (adPerformance.advertising.targetApp != null) {
            MonetizationHandler(
                AnalyticsTracker(ClassNameUtils.getSimpleClassName(MonetizationHandler::class.java)),
                repository,
                adPerformance,
                appStore,
                Dispatchers.Main
            )
        } else {
            throw IllegalStateException("Advertising missing monetization action info")
        }

        val adContext = BannerAdHandler(
            bannerStorage,
            adViewListener!!,
            monitor,
            rewardsManager,
            configProvider,
            adPerformance,
            Dispatchers.IO,
            Dispatchers.Main
        )

        // Each handler type gets its matching controller, which also receives the banner handler
        // built just above.
        monetizationController = when (adViewManager) {
            is MonetizationHandler -> {
                PurchaseFlowHandler(
                    adViewManager,
                    adContext,
                    AnalyticsTracker(ClassNameUtils.getSimpleClassName(PurchaseFlowHandler::class.java))
                )
            }

            is MonetizationActionHandler -> {
                OnlineMonetizationHandler(
                    adViewManager,
                    adContext,
                    AnalyticsTracker(ClassNameUtils.getSimpleClassName(OnlineMonetizationHandler::class.java))
                )
            }

            else -> {
                throw IllegalStateException("Unknown monetization manager")
            }
        }

        val adId = adPerformance.advertising.id

        // A flagged ad shown while offline starts in OFFLINE_PRESSED, and every other case starts
        // IDLE.
        val isRewarded = monetizationController!!.repository.isFlagSet(adId)

        val isOffline = !monitor.currentState.network.isConnected
        val pressState = if (isRewarded && isOffline) {
            PressState.OFFLINE_PRESSED
        } else {
            PressState.IDLE
        }

        val adViewState = AdViewContext(
            caption,
            subtitleResolver,
            logo,
            pressState,
            this,
            titleResolver
        )

        // Every view shows the same content built from one ad.
        adViews.forEach {
            it.view.updateContent(adViewState)
        }
        val combinedAdIds = emptyList<String>()
        val impressionEvent = if (combinedAdIds.isNotEmpty()) {
            AnalyticEventMeta(
                "show_impression",
                stringListPayload = mapOf("event_object_ids" to combinedAdIds),
                priority = EventPriority.MEDIUM
            )
        } else {
            AnalyticEventMeta("show_impression", priority = EventPriority.MEDIUM)
        }
        repository.analytics.trackEventWithData(
            impressionEvent,
            adPerformance
        )
        // The controller's state is verified before its ad info is sent to the matching views.
        monetizationController?.let { controller ->
            controller.verifyState()
            selectedAdAdViews.forEach {
                it.listener.onShowImpression(controller.getAdInfo())
            }
        }
    }

    /**
     * Stop the rolling and keep the time elapsed in the current segment.
     */
    fun stopRolling() {
        if (adViews.isEmpty()) {
            logger.log("Banner ad roller not initialised.")
            return
        }

        val wasActive = rollingActive.getAndSet(false)
        if (!wasActive) {
            logger.log("Banner ad roller already stopped.")
            return
        }

        analytics.trackEvent(
            AnalyticEventMeta.ShowEvents.showComplete(),
            AdType.BANNER
        )

        // Adds the time since the segment began, so the next startRolling waits only for the
        // remainder of the interval.
        elapsedMs += System.currentTimeMillis() - segmentStartMs
        rollJob?.cancel()
        rollJob = null
    }

    fun arePreconditionsValid(): Boolean {
        return try {
            // Ads of the current connectivity mode must be enabled
            val isOnline = monitor.currentState.network.isConnected
            // Only an explicit false disables a mode. Missing meta leaves both modes allowed. The
            // ShowError thrown here is caught just below, which turns it into analytics and
            // listener callbacks.
            if (configProvider.getMeta()?.playbackOfflineEnabled == false && !isOnline) {
                throw ShowError(ShowError.Type.OFFLINE_ADS_DISABLED)
            }
            if (configProvider.getMeta()?.playbackOnlineEnabled == false && isOnline) {
                throw ShowError(ShowError.Type.ONLINE_ADS_DISABLED)
            }

            true
        } catch (e: ShowError) {
            repository.analytics.trackEvent(
                AnalyticEventMeta(
                    "show_failed",
                    mapOf(
                        "reason" to e.type.nameBeautified,
                        "detailed_reason" to e.message,
                        "segment_control_state" to null
                    ) + AdFlowSource.TriggerAdFlowSource().toMap().orEmpty()
                )
            )
            // Unlike rollOnce, this reports the failure to every view, with the current
            // controller's ad info if one exists.
            adViews.forEach {
                it.listener.onShowFailed(monetizationController?.getAdInfo(), e)
            }
            false
        }
    }

    override fun onStart(): Boolean {
        analytics.recordEvent(AdType.BANNER, AdFlowSource.TriggerAdFlowSource())
        // If the preconditions fail, the roller is not started and the caller receives false.
        val canShow = arePreconditionsValid()
        if (!canShow) return false
        startRolling()
        return true
    }

    override fun onStop() {
        analytics.recordSimpleEvent(AdType.BANNER)
        stopRolling()
    }

    override fun onViewDestroyed(view: TormeraAdView) {
        // Views are matched by equality, and each entry holding the destroyed view is dropped.
        adViews = adViews.filter {
            it.view != view
        }
        // If no views are left, cancel the roll job
        if (adViews.isEmpty()) {
            // The rolling flag and job are cleared here without banking elapsed time or tracking a
            // show-complete event.
            rollingActive.set(false)
            rollJob?.cancel()
            rollJob = null
        }
    }

    override fun onAdViewClicked(
        activity: Activity?,
        action: GestureType,
        clickSource: ClickSource
    ) {
        if (activity == null) return

        val isOffline = !monitor.currentState.network.isConnected
        // All views show the pressed state right away, chosen by connectivity at the moment of the
        // click.
        adViews.forEach {
            val pressState = if (isOffline) PressState.OFFLINE_PRESSED else PressState.ONLINE_PRESSED
            it.view.updateButtonState(pressState)
        }

        // The completion callback returns views to IDLE only when online. Offline, they keep
        // OFFLINE_PRESSED.
        monetizationController?.show(activity, action, clickSource) {
            if (isOffline) return@show
            adViews.forEach {
                it.view.updateButtonState(PressState.IDLE)
            }
        }
    }

    /**
     * Read from the repository on each access.
     */
    private val analytics: Analytics get() = repository.analytics
}
