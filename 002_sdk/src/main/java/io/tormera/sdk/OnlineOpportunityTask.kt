package io.tormera.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OnlineOpportunityTask(
    private val viewModel: ChaserAdController,
    private val ads: List<RewardOffer>
) {
    suspend fun execute() {
        // Without an activity nothing is shown or tracked; only the pending flag is cleared.
        viewModel.activity
            ?.let { activity ->
                val handler = MonetizationActionHandler(
                    logger = TaggedLogger(loggerTag(MonetizationTracking::class.java)),
                    repository = viewModel.repository,
                    inAppPurchaseManager = viewModel.inAppPurchaseManager,
                    ioDispatcher = viewModel.ioDispatcher
                )

                // ads must not be empty, because last() throws otherwise. The banner shows the
                // last ad.
                val ad = Content.from(ads.last())
                val icon = ad.loadIcon(viewModel.imageLoader)
                // Falls back to 5 seconds when there is no config or no delay in it.
                val delay = viewModel.configProvider.config()?.offlineNotificationAutocloseDelaySeconds ?: 5
                viewModel.closed = false
                // Must be false before showing, or the getAndSet guard would ignore the first tap
                // on either button.
                viewModel.loading.set(false)
                val isVisible = MutableStateFlow(false)

                viewModel.showChaser(
                    activity = activity,
                    buttonTitle = ad.name,
                    buttonTopText = ad.getSubtitle(activity)!!,
                    buttonBottomText = ad.getTitle(activity),
                    icon = icon,
                    isVisible = isVisible,
                    durationSeconds = delay,
                    onDropDownClicked = {
                        // A tap is already being handled
                        if (viewModel.loading.getAndSet(true)) {
                            return@showChaser
                        }

                        CoroutineScope(viewModel.ioDispatcher).launch {
                            // The purchase flow runs on the IO dispatcher, while the close flow
                            // below runs on main.
                            PurchaseTapLauncher(viewModel, isVisible, handler, activity, ads).execute()
                        }
                    },
                    onCloseClicked = {
                        // A tap is already being handled
                        if (viewModel.loading.getAndSet(true)) {
                            return@showChaser
                        }

                        CoroutineScope(viewModel.mainDispatcher).launch {
                            ProcessItemsCoroutine(viewModel, ads).execute()
                        }
                    }
                )

                // The online opportunity is tracked only once per handler
                if (!handler.wasOnlineOpportunityTracked) {
                    handler.wasOnlineOpportunityTracked = true
                    // Only ads without a tracked impression count. With A, B and C untracked, one
                    // event is sent for C carrying event_object_ids [A, B]. A single ad sends no
                    // ids.
                    val onlineAds = ads.filter { !it.impressionTracked }
                    if (onlineAds.isNotEmpty()) {
                        val lastAd = onlineAds.last()
                        val combinedAdIds = onlineAds.dropLast(1).map { it.id }
                        val tracker = handler.repository.eventTracker()
                        val event = if (combinedAdIds.isNotEmpty()) {
                            TrackingEvent(
                                "show_impression",
                                properties = mapOf("event_object_ids" to combinedAdIds),
                                priority = EventPriority.MEDIUM
                            )
                        } else {
                            TrackingEvent("show_impression", priority = EventPriority.MEDIUM)
                        }
                        tracker.track(
                            event,
                            lastAd.campaign,
                            lastAd.ad,
                            lastAd.id,
                            lastAd.placement,
                            lastAd.segmentControlState,
                            ConnectionMode.OFFLINE,
                            null
                        )
                        // The same last ad also gets IMPRESSION and REWARD_IMPRESSION analytics
                        // events.
                        handler.repository.analyticsTracker().track(
                            TrackingEventType.IMPRESSION,
                            lastAd.campaign,
                            lastAd.ad,
                            lastAd.id,
                            lastAd.placement,
                            lastAd.segmentControlState,
                            ConnectionMode.OFFLINE
                        )
                        handler.repository.analyticsTracker().track(
                            TrackingEventType.REWARD_IMPRESSION,
                            lastAd.campaign,
                            lastAd.ad,
                            lastAd.id,
                            lastAd.placement,
                            lastAd.segmentControlState,
                            ConnectionMode.OFFLINE
                        )
                        // Suspends until the sync of all counted ads finishes on the handler's
                        // dispatcher.
                        withContext(handler.dispatcher) {
                            ImpressionSyncTask(onlineAds, handler).execute()
                        }
                    }
                }
            }
            ?: run {
                viewModel.pending.set(false)
            }
    }
}
