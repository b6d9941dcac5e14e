/*
 * Serves as the static entry point an Android app uses for ads, purchases, rewards and analytics,
 * all in one companion object. Setters write into the shared settings holder from ServiceLocator.
 * Owned-product operations wait in a queue until initialize attaches an application context.
 * Initialize moves the lifecycle state from IDLE to INITIALIZING, bumps a generation counter and
 * launches an IO coroutine. Show calls claim IDLE → SHOWING_AD under stateLock before launching a
 * Main coroutine. Cleanup cancels that work, bumps the generation and returns to IDLE so
 * initialize can run again, and show, banner and claim calls made before initialize report
 * NOT_INITIALIZED to their listener.
 */
package io.tormera.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import io.tormera.sdk.open.claimReward.ClaimRewardActivity
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

public class TormeraAds {

    public companion object {
        /**
         * The `+=` calls below append AnalyticsLog entries to this shared sink.
         */
        internal val logger = LogTagHolder(ClassReflector.tagFor(TormeraAds::class.java))
        /**
         * Guards every read-then-write of controller, state, generation and initJob. When both
         * locks are needed, as in cleanup, this one is taken first and contextLock inside it.
         */
        internal val stateLock = Any()

        /**
         * Show paths treat the SDK as ready only when this is non-null and state is neither
         * INITIALIZING nor MANIFEST_PENDING. Here it is only ever cleared: by cleanup and by
         * initialize's catch block.
         */
        @Volatile
        internal var controller: AdManager? = null

        // Lifecycle state
        @Volatile
        internal var state: AdState = AdState.IDLE
        /**
         * MANIFEST_PENDING is handled like INITIALIZING by initialize, showAd, isAdReady and
         * createBanner. showClaimRewards accepts only IDLE.
         */
        internal enum class AdState { INITIALIZING, SHOWING_AD, IDLE, MANIFEST_PENDING }

        /**
         * Kept so cleanup can cancel an init coroutine that is still running.
         */
        @Volatile
        internal var initJob: Job? = null

        /**
         * Bumped by every initialize that starts and by every cleanup. Example: initialize raises
         * it to 1 and hands 1 to its coroutine; a later cleanup raises it to 2, so the captured 1
         * no longer matches.
         */
        @Volatile
        internal var generation: Int = 0

        // Owned product ops queued until a context is attached
        private val contextLock = Any()
        /**
         * Guarded by contextLock; replayed in insertion order once a context is attached.
         */
        private val pendingCallbacks = mutableListOf<OwnedGameProductOp>()
        /**
         * Null before the first initialize and again after cleanup, which sends new ops back into
         * the queue.
         */
        private var appContext: Context? = null

        /**
         * Holds observers registered before the SDK is ready. Cleanup empties it; the concurrent
         * queue allows adds from any thread.
         */
        internal var networkObservers = ConcurrentLinkedQueue<NetworkObserver>()
        /**
         * Appended by registerPurchaseObserver; cleanup does not clear it.
         */
        internal var purchaseObservers = ConcurrentLinkedQueue<PurchaseObserver>()

        /**
         * Reading this before it has been assigned throws UninitializedPropertyAccessException.
         */
        internal lateinit var mainPurchaseObserver: PurchaseObserver

        /**
         * The getter builds a new DispatcherProvider on every access; nothing is cached.
         */
        internal val dispatcherProvider: DispatcherProvider
            get() = DispatcherProvider()

        // region Settings
        @JvmStatic
        public fun setUserIdentifier(userIdentifier: String?) {
            // Each setter in this region writes straight through getSettings into
            // ServiceLocator.settings, with no validation; passing null stores null.
            getSettings().client.userId = userIdentifier
        }

        @JvmStatic
        public fun setVariant(variant: Char?) {
            getSettings().client.variant = variant
        }

        @JvmStatic
        public fun setHasUserConsent(hasUserConsent: Boolean) {
            getSettings().consent.hasUserConsent = hasUserConsent
        }

        @JvmStatic
        public fun setDoNotSell(doNotSell: Boolean) {
            getSettings().consent.doNotSell = doNotSell
        }

        @JvmStatic
        public fun setAccountIdentifier(accountIdentifier: String?) {
            getSettings().purchaseIdentity.obfuscatedAccountId = accountIdentifier
        }

        @JvmStatic
        public fun setProfileIdentifier(profileIdentifier: String?) {
            getSettings().purchaseIdentity.obfuscatedProfileId = profileIdentifier
        }

        @JvmStatic
        public fun setEnvironmentType(environmentType: String?) {
            getSettings().environment.type = environmentType
        }

        @JvmStatic
        public fun setMediationEnabled(mediationEnabled: Boolean) {
            getSettings().environment.mediationEnabled = mediationEnabled
        }
        //endregion

        //region Owned Game Products
        @JvmStatic
        @JvmOverloads
        public fun addOwnedGameProduct(gameProductId: String, externalId: String? = null) {
            // The leading flag is true for an add and false for a remove. Both go through
            // runWhenReady, so order among them is kept.
            runWhenReady(OwnedGameProductOp(true, gameProductId, externalId))
        }

        @JvmStatic
        @JvmOverloads
        public fun removeOwnedGameProduct(gameProductId: String, externalId: String? = null) {
            runWhenReady(OwnedGameProductOp(false, gameProductId, externalId))
        }

        // Applies the op now if a context is attached, otherwise queues it for initialize
        private fun runWhenReady(op: OwnedGameProductOp) {
            // Both this and initialize's replay hold contextLock. An op therefore either lands in
            // the queue before the drain or sees the attached context, never both.
            synchronized(contextLock) {
                val context = appContext
                if (context == null) {
                    pendingCallbacks.add(op)
                } else {
                    op.applyTo(ServiceLocator.purchaseStore(context))
                }
            }
        }
        // endregion

        //region Dynamic Purchases Reporting
        @JvmStatic
        public fun reportDynamicPurchase(purchase: TormeraPurchasedProduct) {

            // A purchase with no gameProductId produces a failure event instead of the offered
            // event. Both use HIGHEST priority, and map values such as orderId may be null.
            val event = if (purchase.gameProductId == null) {
                AnalyticEventMeta(
                    "dynamic_product_report_failed",
                    mutableMapOf<String, String?>(
                        "reason" to "game_product_id_missing",
                        "product" to purchase.id,
                        "product_id" to purchase.id,
                        "order_id" to purchase.orderId,
                    ).apply {
                        // The external_id key is added only when the purchase carries one.
                        purchase.externalId?.let { put("external_id", it) }
                    },
                    priority = EventPriority.HIGHEST
                )
            } else {
                AnalyticEventMeta(
                    "dynamic_product_offered",
                    mutableMapOf<String, String?>(
                        "game_product_id" to purchase.gameProductId,
                        "product" to purchase.id,
                        "product_id" to purchase.id,
                        "type" to (purchase.type?.name?.lowercase() ?: "unknown"),
                        "order_id" to purchase.orderId,
                        "purchase_token" to purchase.purchaseToken,
                        "state" to when (purchase.status) {
                            // Maps each status to a fixed string; UNSPECIFIED is reported as
                            // "unspecified_state".
                            TormeraPurchaseStatus.PURCHASED -> "purchased"
                            TormeraPurchaseStatus.PENDING -> "pending"
                            TormeraPurchaseStatus.UNSPECIFIED -> "unspecified_state"
                            TormeraPurchaseStatus.UNKNOWN -> "unknown"
                        },
                        "quantity" to purchase.quantity.toString(),
                        "attribution_type" to "dynamic_product_offered",
                    ).apply {
                        purchase.purchaseTime?.let {
                            put("purchase_timestamp", it.toString())
                        }
                        purchase.price?.let {
                            // Locale.ENGLISH keeps '.' as the decimal mark whatever the device
                            // locale. Example: 4.5 gives "4.50" and 1234.567 gives "1234.57".
                            put("formatted_price", "%.2f".format(Locale.ENGLISH, it))
                        }
                        purchase.currencyCode?.let {
                            put("currency_code", it)
                        }
                        purchase.externalId?.let {
                            put("external_id", it)
                        }

                        // Runs last, so any metadata key with the same name overwrites the value
                        // put above.
                        putAll(PurchaseMetadata.get())
                    },
                    priority = EventPriority.HIGHEST
                )
            }

            // Nothing here checks that initialize has run; the tracker is handed to
            // TormeraAnalytics as it is.
            TormeraAnalytics.saveWhenInitialized(SessionEventTracker(event))
        }
        //endregion

        // region Capabilities & Observers
        @JvmStatic
        public fun getCapabilities(context: Context): TormeraCapabilities {
            // Evaluates a fresh snapshot on every call; no result is kept.
            val snapshot = ServiceLocator.capabilities(context).evaluate()
            return TormeraCapabilities(
                snapshot.segmentControlState.beautified(),
                snapshot.segmentControlReason?.beautified(),
            )
        }

        @JvmStatic
        public fun registerNetworkObserver(context: Context, observer: NetworkObserver) {
            val monitor = ServiceLocator.networkMonitor(context)
            // Each call subscribes a new forwarder, so registering the same observer twice
            // subscribes it twice. Cleanup releases these subscriptions through
            // ServiceLocator.clear.
            ServiceLocator.subscriptions += monitor.subscribe(NetworkStateForwarder(observer))
            // When the SDK is ready the observer gets the current state at once; otherwise it is
            // queued in networkObservers.
            val shouldEmitCurrentState = synchronized(stateLock) {
                if (controller != null && state != AdState.INITIALIZING) {
                    true
                } else {
                    networkObservers.add(observer)
                    false
                }
            }

            // Emitted after the lock is released, so the observer's callback never runs while
            // holding stateLock.
            if (shouldEmitCurrentState) {
                observer.onNetworkChange(monitor.state.isConnected)
            }
        }

        @JvmStatic
        public fun registerPurchaseObserver(observer: PurchaseObserver) {
            // Duplicates are not filtered.
            purchaseObservers.add(observer)
        }
        // endregion

        // region Initialization
        @JvmStatic
        @JvmOverloads
        public fun initialize(
            activity: Activity,
            apiKey: String,
            listener: InitializationListener,
            enabledProvider: (() -> Boolean)? = null
        ) {
            // The static field keeps the application context, not the activity.
            val context = activity.applicationContext

            // Attach the context and replay ops queued before it was available
            //region Context Injection & Pending Ops Replay
            synchronized(contextLock) {
                // A second initialize simply replaces the stored context. The queued ops are
                // applied once and then cleared, all under contextLock.
                appContext = context
                if (pendingCallbacks.isNotEmpty()) {
                    val store = ServiceLocator.purchaseStore(context)
                    for (op in pendingCallbacks) {
                        op.applyTo(store)
                    }
                    pendingCallbacks.clear()
                }
            }
            //endregion

            TormeraAnalytics.attachContext(context)

            val store = ServiceLocator.compositeStore(context)
            val session = store.analytics
            // Converts exceptions from the steps below, and from the init coroutine, into listener
            // errors.
            val initFailureHandler = InitErrorHandler(session, listener)

            try {
                // Remains 0 unless this call is the one that starts initialization.
                var gen = 0

                var alreadyInitialized = false
                synchronized(stateLock) {
                    // Guard: ignore if already initializing or awaiting the manifest
                    if (state == AdState.INITIALIZING || state == AdState.MANIFEST_PENDING) {
                        return
                    }
                    // A live controller means a previous initialize is complete; the listener is
                    // told GAME_ALREADY_INITIALIZED instead.
                    if (controller != null) {
                        alreadyInitialized = true
                    } else {
                        state = AdState.INITIALIZING
                        generation++
                        gen = generation
                    }
                }

                if (alreadyInitialized) {
                    //region Already Initialized Callback
                    CoroutineScope(Dispatchers.Main).launch {
                        listener.onInitializationError(
                            InitError(
                                InitError.Type.GAME_ALREADY_INITIALIZED
                            )
                        )
                    }
                    //endregion
                    return
                }

                // If this throws, the catch block below resets state to IDLE. Generation is not
                // rolled back.
                ServiceLocator.createController(context, apiKey).onShown()

                // When no provider is passed, the one already stored in settings is kept.
                if (enabledProvider != null) {
                    getSettings().client.tormeraEnabled = enabledProvider
                }

                // The logged text holds two spaces before the value, e.g. "Initialize called
                // isEnabled = true", because the inner string starts with one.
                val isEnabled = getSettings().client.tormeraEnabled()
                //region Enabled State Log
                logger += AnalyticsLog("Initialize called ${isEnabled?.let { " isEnabled = $it" }}")
                //endregion

                initJob = CoroutineScope(Dispatchers.IO + InitExceptionHandler(CoroutineExceptionHandler, initFailureHandler)).launch(
                    block = InitializeCoroutine(session, context, apiKey, store, activity, Ref.IntRef().apply { element = gen }, listener, initFailureHandler)
                )
            } catch (e: Exception) {
                // Clears both fields so a later initialize can start over.
                synchronized(stateLock) {
                    state = AdState.IDLE
                    controller = null
                }
                initFailureHandler(e)
            }
        }
        // endregion

        // region Runtime User Context
        @JvmStatic
        public fun updateUserContext(context: Context, userAttributes: Map<String, Any>) {
            //region Attribute Log
            logger += AnalyticsLog("updateUserContext - userAttributes = $userAttributes")
            //endregion

            CoroutineScope(Dispatchers.IO).launch {
                // Fire-and-forget on IO with no exception handler here and no readiness check.
                SetUserAttributesCoroutine(context, userAttributes)()
            }
        }
        // endregion

        // region Cleanup
        @JvmStatic
        public fun cleanup() {
            // Everything below runs under stateLock, so show and initialize calls wait until
            // teardown finishes. Calling this before any initialize is allowed: tearDown is
            // skipped through the null-safe call and the rest still runs.
            synchronized(stateLock) {
                // Cancelled first, and generation is bumped next, so an init coroutine still
                // running finds its captured generation out of date.
                initJob?.cancel()
                initJob = null
                generation++
                controller?.tearDown()
                ServiceLocator.resetCapabilities()
                // Stops the analytics uploader and the monitors and releases the observers'
                // subscriptions; the next initialize builds them again.
                ServiceLocator.clear()
                networkObservers.clear()
                // contextLock is taken inside stateLock here, the lock order noted at stateLock.
                synchronized(contextLock) { appContext = null }
                TormeraAnalytics.detachContext()
                controller = null
                // Set last so nothing sees IDLE while the services are only half reset.
                state = AdState.IDLE
            }
        }
        // endregion

        // region Purchase
        @JvmStatic
        public fun confirmPurchase(product: TormeraPurchasedProduct) {
            // Runs on IO with no state check here; failures are not routed to any listener in this
            // method.
            CoroutineScope(Dispatchers.IO).launch {
                ProcessPurchaseAction(product).run()
            }
        }
        //endregion

        @JvmStatic
        public fun track(event: GameProgressionEvent) {
            // Passed straight through to analytics.
            TormeraAnalytics.trackGameEvent(event)
        }

        // region Banners
        @JvmStatic
        public fun createBanner(activity: Activity, listener: AdViewListener): TormeraAdView? {
            val context = activity.applicationContext
            val store = ServiceLocator.compositeStore(context)
            val session = store.analytics

            try {
                // Reads the volatile fields without taking stateLock. Unlike showAd, a banner does
                // not move state to SHOWING_AD.
                if (controller != null && state != AdState.INITIALIZING && state != AdState.MANIFEST_PENDING) {
                    val adManager = controller!!
                    return adManager.createBannerView(activity, listener)
                }
                throw ShowError(ShowError.Type.NOT_INITIALIZED)
            } catch (e: Exception) {
                // Any failure, including NOT_INITIALIZED thrown above, is converted to a
                // ShowError, tracked as show_failed for BANNER, and the method returns null.
                val tormeraError = e.toShowError()

                // On duplicate keys, entries from the trigger source's map win because it is on
                // the right of the plus.
                val trackingParams = mapOf<String, String?>(
                    "reason" to tormeraError.type.nameBeautified,
                    "detailed_reason" to tormeraError.message,
                    "segment_control_state" to null,
                ) + AdFlowSource.TriggerAdFlowSource().toMap()

                session.trackEvent(
                    AnalyticEventMeta("show_failed", trackingParams),
                    AdType.BANNER
                )
                // The first argument is null because no ad view exists.
                listener.onShowFailed(null, tormeraError)
                return null
            }
        }
        // endregion

        // region Rewarded show — Public API
        @JvmStatic
        @JvmOverloads
        public fun showRewarded(
            activity: Activity,
            listener: ShowListener,
            extras: Map<String, Any?> = emptyMap()
        ) {
            // Only the exact value "override" selects the automatic source. Anything else becomes
            // a trigger source holding its toString, e.g. 3 gives "3"; an absent key gives "".
            val trigger: AdFlowSource = when (val triggerType = extras["ad_trigger_type"]) {
                "override" -> AdFlowSource.AutomaticAdFlowSource
                else -> AdFlowSource.TriggerAdFlowSource(triggerType?.toString() ?: "")
            }
            showAd(activity, AdType.REWARDED, listener, trigger, extras)
        }

        @JvmStatic
        @JvmOverloads
        public fun showRewarded(
            activity: Activity,
            productId: String?,
            listener: ShowListener,
            extras: Map<String, Any?> = emptyMap()
        ) {
            // This overload always uses the manual source and ignores any ad_trigger_type in
            // extras.
            showAd(activity, AdType.REWARDED, listener, AdFlowSource.ManualAdFlowSource(productId), extras)
        }
        // endregion

        // region Interstitial show — Public API
        @JvmStatic
        @JvmOverloads
        public fun showInterstitial(
            activity: Activity,
            listener: ShowListener,
            extras: Map<String, Any?> = emptyMap()
        ) {
            val trigger: AdFlowSource = when (val triggerType = extras["ad_trigger_type"]) {
                "override" -> AdFlowSource.AutomaticAdFlowSource
                else -> AdFlowSource.TriggerAdFlowSource(triggerType?.toString() ?: "")
            }
            showAd(activity, AdType.INTERSTITIAL, listener, trigger, extras)
        }

        @JvmStatic
        @JvmOverloads
        public fun showInterstitial(
            activity: Activity,
            productId: String?,
            listener: ShowListener,
            extras: Map<String, Any?> = emptyMap()
        ) {
            showAd(activity, AdType.INTERSTITIAL, listener, AdFlowSource.ManualAdFlowSource(productId), extras)
        }
        // endregion

        // region Claim rewards screen — Public API
        /**
         * Opens the claim-rewards screen with the unclaimed rewards that the SDK stored; the
         * listener hears why when it can't open.
         */
        @JvmStatic
        public fun showClaimRewards(activity: Activity, listener: ClaimRewardsListener) {
            // Runs on the main thread; every failure reaches the listener, not the caller.
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    val adManager = synchronized(stateLock) {
                        when (state) {
                            // A screen cannot open while an ad shows. INITIALIZING,
                            // MANIFEST_PENDING or a null controller all give NOT_INITIALIZED.
                            AdState.SHOWING_AD -> throw ClaimRewardError(ClaimRewardError.Type.AD_SHOWING)
                            AdState.IDLE -> controller
                            else -> null
                        } ?: throw ClaimRewardError(ClaimRewardError.Type.NOT_INITIALIZED)
                    }
                    // Requires a connection before the screen opens.
                    if (!adManager.networkMonitor.state.isConnected) {
                        throw ClaimRewardError(ClaimRewardError.Type.NO_CONNECTION)
                    }
                    // Only unclaimed rewards are passed; an empty list still opens the screen.
                    val rewards = adManager.rewardsManager.snapshot().filter { !it.claimed }
                    val communication = ClaimRewardCommunication(
                        rewards, listener, adManager.rewardsManager, adManager.networkMonitor, adManager.repository.analytics,
                    )
                    // The object is kept in a static map and only its id goes into the Intent, so
                    // ClaimRewardActivity looks it up by that key.
                    CommunicationStore.communications[communication.id] = communication
                    activity.startActivity(
                        Intent(activity, ClaimRewardActivity::class.java).putExtra(CommunicationStore.ID_INTENT_KEY, communication.id)
                    )
                } catch (e: ClaimRewardError) {
                    listener.onRewardScreenFailed(e)
                } catch (e: Exception) {
                    // Unexpected exceptions are wrapped as INTERNAL_ERROR, keeping their message.
                    listener.onRewardScreenFailed(ClaimRewardError(ClaimRewardError.Type.INTERNAL_ERROR, e.message))
                }
            }
        }
        // endregion

        // region Ready Check
        @JvmStatic
        @JvmOverloads
        public fun isAdReady(productId: String? = null, extras: Map<String, Any?> = emptyMap<String, Any?>()): Boolean {
            // Log entry
            //region Ready Check Log
            logger += AnalyticsLog("isAdReady - productId = $productId")
            //endregion

            // Guard: manager must exist and not be mid-init
            if (controller == null || state == AdState.INITIALIZING || state == AdState.MANIFEST_PENDING) {
                // Same readiness rule as the show paths, checked without taking stateLock.
                return false
            }

            // Build event — mirrors show logic
            val event: AdFlowSource = if (productId != null) {
                AdFlowSource.ManualAdFlowSource(productId)
            } else {
                val trigger: AdFlowSource = when (val triggerType = extras["ad_trigger_type"]) {
                    "override" -> AdFlowSource.AutomaticAdFlowSource
                    else -> AdFlowSource.TriggerAdFlowSource(triggerType?.toString() ?: "")
                }
                trigger
            }

            return try {
                // Read again into a local because cleanup may null the volatile field after the
                // guard above.
                val adManager = controller
                if (adManager != null) {
                    // Calls showAd and ignores its result: returning normally counts as ready and
                    // any exception as not ready. State is not moved to SHOWING_AD here.
                    adManager.showAd(event)
                    true  // no exception = prerequisites met
                } else {
                    false
                }
            } catch (e: Exception) {
                //region Ready Check Exception Log
                logger += AnalyticsLog("isAdReady - exception: ${e.message}")
                //endregion
                false
            }
        }
        // endregion

        // region Downstream Consumer Access
        @get:JvmName("settingsGroups")
        internal val settings: StateHolder
            get() = getSettings()

        /**
         * Resolved from ServiceLocator on every call. The settings property returns the same
         * object and is exposed to Java as settingsGroups.
         */
        internal fun getSettings(): StateHolder {
            return ServiceLocator.settings
        }
        // endregion

        // region Show Logic
        private fun showAd(
            activity: Activity,
            format: AdType,
            listener: ShowListener,
            event: AdFlowSource,
            extras: Map<String, Any?>
        ) {
            val appContext = activity.applicationContext
            val store = ServiceLocator.compositeStore(appContext)
            val session = store.analytics

            // Recorded before any state check, so a request that then fails is still recorded.
            session.recordEvent(format, event, extras)

            val showFailureHandler =
                ShowFailureHandler(format, appContext, session, event, extras, listener)

            try {
                // The check and the move to SHOWING_AD happen under one lock. Two concurrent calls
                // cannot both pass; the second gets ALREADY_SHOWING.
                synchronized(stateLock) {
                    val resolved = controller
                    if (resolved == null) {
                        throw ShowError(ShowError.Type.NOT_INITIALIZED)
                    }
                    when (state) {
                        AdState.INITIALIZING -> throw ShowError(ShowError.Type.NOT_INITIALIZED)
                        AdState.SHOWING_AD -> throw ShowError(ShowError.Type.ALREADY_SHOWING)
                        AdState.IDLE -> state = AdState.SHOWING_AD
                        AdState.MANIFEST_PENDING -> throw ShowError(ShowError.Type.NOT_INITIALIZED)
                    }
                }

                // Errors inside the coroutine reach showFailureHandler through the exception
                // handler. State errors thrown above are caught synchronously by the catch below.
                CoroutineScope(Dispatchers.Main + ShowExceptionHandler(showFailureHandler)).launch {
                    ShowAdCoroutine(activity, format, event, extras, listener)()
                }
            } catch (e: Exception) {
                showFailureHandler(e)
            }
        }
        // endregion
    }
}
