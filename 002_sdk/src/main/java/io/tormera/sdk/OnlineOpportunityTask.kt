/*
 * Shows a prompt for the last ad in the list on the manager's activity, then records that ad's
 * impression events. A tap on the prompt runs PurchaseTapLauncher on the IO dispatcher, and a
 * close sends the same ads back to the manager on the main dispatcher. Both callbacks share the
 * manager's atomic loading flag, which is reset to false before the prompt is shown, so only the
 * first tap or close goes ahead. When no activity is attached, nothing is shown and the busy flag
 * is cleared.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The ads list must not be empty once an activity is present, because last() on an empty list
 * throws.
 */
internal class OnlineOpportunityTask(
    private val viewModel: ChaserAdManager,
    private val ads: List<Reward>
) {
    suspend fun execute() {
        viewModel.activity
            ?.let { activity ->
                val handler = MonetizationActionHandler2(
                    logger = TaggedLogger(ClassNameUtils.getSimpleClassName(MonetizationActionHandler2::class.java)),
                    repository = viewModel.repository,
                    purchaseManager = viewModel.inAppPurchaseManager,
                    ioDispatcher = viewModel.ioDispatcher
                )

                // Only the last ad supplies the prompt's name, price text, call-to-action and
                // icon; the earlier ads reach only the launcher, the close handler and the
                // tracking below.
                val ad = ads.last().createRequestProvider()
                val icon = ad.loadIcon(viewModel.imageLoader)
                // Uses 5 seconds when config() returns null or yields no delay.
                val delay = viewModel.configProvider.config()?.offlineNotificationAutocloseDelaySeconds ?: 5
                viewModel.closed = false
                // Cleared so the first tap or close on this prompt wins the getAndSet guard below;
                // a true value left from an earlier prompt would make both callbacks return at
                // once.
                viewModel.loading.set(false)
                // The same flow goes to the prompt as its loading flow and to PurchaseTapLauncher,
                // so both see one shared state.
                val isVisible = MutableStateFlow(false)

                viewModel.showChaser(
                    activity = activity,
                    product = ad.name,
                    pricing = ad.subtitleResolver(activity)!!,
                    ctaText = ad.titleResolver(activity),
                    bitmap = icon,
                    isLoadingFlow = isVisible,
                    autoDismissTimeSeconds = delay,
                    onClick = {
                        // A tap is already being handled
                        if (viewModel.loading.getAndSet(true)) {
                            return@showChaser
                        }

                        CoroutineScope(viewModel.ioDispatcher).launch {
                            // The new scope is not tied to the caller, so the purchase flow keeps
                            // running after execute() returns.
                            PurchaseTapLauncher(viewModel, isVisible, handler, activity, ads).perform()
                        }
                    },
                    onClose = {
                        // A tap is already being handled
                        if (viewModel.loading.getAndSet(true)) {
                            return@showChaser
                        }

                        CoroutineScope(viewModel.mainDispatcher).launch {
                            // This runs only when the prompt is closed before any tap was handled.
                            viewModel.processItems(ads)
                        }
                    }
                )

                // The online opportunity is tracked only once per handler
                if (!handler.wasOnlineOpportunityTracked) {
                    handler.wasOnlineOpportunityTracked = true
                    // Ads already marked for an install opportunity are skipped, and if none
                    // remain no event is sent; for ads A, B, C with B marked, A and C remain, C
                    // becomes the subject and A's id goes into the payload.
                    val onlineAds = ads.filter { !it.wasInstallOpportunityTracked }
                    if (onlineAds.isNotEmpty()) {
                        val lastAd = onlineAds.last()
                        // With a single remaining ad this list is empty, so the plain event
                        // without event_object_ids is sent.
                        val combinedAdIds = onlineAds.dropLast(1).map { it.id }
                        val tracker = viewModel.repository.analytics
                        val event = if (combinedAdIds.isNotEmpty()) {
                            AnalyticEventMeta(
                                "show_impression",
                                stringListPayload = mapOf("event_object_ids" to combinedAdIds),
                                priority = EventPriority.MEDIUM
                            )
                        } else {
                            AnalyticEventMeta("show_impression", priority = EventPriority.MEDIUM)
                        }
                        tracker.trackDetailedEvent(
                            event,
                            lastAd.adType,
                            lastAd.advertising,
                            lastAd.id,
                            lastAd.adFlowSource,
                            lastAd.segmentControlState,
                            NetworkStatus.OFFLINE,
                            null,
                            null,
                            null,
                            null
                        )
                        // The same last ad also gets IMPRESSION and REWARD_IMPRESSION ad
                        // events.
                        viewModel.repository.config.showDetailed(
                            AdEventType.IMPRESSION,
                            lastAd.adType,
                            lastAd.advertising,
                            lastAd.id,
                            lastAd.adFlowSource,
                            lastAd.segmentControlState,
                            NetworkStatus.OFFLINE,
                            null,
                            null
                        )
                        viewModel.repository.config.showDetailed(
                            AdEventType.REWARD_IMPRESSION,
                            lastAd.adType,
                            lastAd.advertising,
                            lastAd.id,
                            lastAd.adFlowSource,
                            lastAd.segmentControlState,
                            NetworkStatus.OFFLINE,
                            null,
                            null
                        )
                        // The event dispatch for the remaining ads runs on the IO dispatcher, and
                        // execute() suspends until it finishes.
                        withContext(viewModel.ioDispatcher) {
                            EventDispatchLambda(onlineAds, handler).invoke()
                        }
                    }
                }
            }
            ?: run {
                // Without an activity no prompt is shown, and the busy flag is set back to false.
                viewModel.busy.set(false)
            }
    }
}
