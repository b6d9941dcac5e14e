/*
 * Hosts one fullscreen ad. onCreate resolves the ad's communication from the launch intent and
 * fills the shared view model: an unresponsive-player timer, a skip timer, a fullscreen behaviour
 * picked by monetization manager and ad format, and the app-state subscription; it then hands the
 * view model to the ad player and sets the Compose content. Errors flow through the view model's
 * errorLiveData, whose observer finishes the activity. onDestroy reads the final error state,
 * sends the matching analytics event, tells the fullscreen behaviour how the show ended and
 * removes the communication from AdActivityRegistry. System bar visibility follows mutedFlow and
 * is reapplied on create, resume, focus change and every mutedFlow emission.
 */
package io.tormera.sdk.open.ads

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.compose.ui.geometry.Offset
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import io.tormera.sdk.AdActivityRegistry
import io.tormera.sdk.AdFormat
import io.tormera.sdk.AdType
import io.tormera.sdk.AnalyticEventMeta
import io.tormera.sdk.ClassNameUtils
import io.tormera.sdk.CutoutPaddingHelper
import io.tormera.sdk.InAppMonetizationAdapter
import io.tormera.sdk.Logger
import io.tormera.sdk.MonetizationActionHandler
import io.tormera.sdk.MonetizationHandler
import io.tormera.sdk.StateChangeLauncher
import io.tormera.sdk.OnlineMonetizationPurchaseHandler
import io.tormera.sdk.OrientationActivity
import io.tormera.sdk.PausableTimer
import io.tormera.sdk.TormeraAdViewModel
import io.tormera.sdk.PurchaseFlow
import io.tormera.sdk.RewardedShowHandler
import io.tormera.sdk.SdkSingletons
import io.tormera.sdk.ShowFailureLogger
import io.tormera.sdk.PlayerUnresponsiveError
import io.tormera.sdk.AdLoadingLambda
import io.tormera.sdk.CommunicationConnectCoroutine
import io.tormera.sdk.TaggedLogger
import io.tormera.sdk.LoadState
import io.tormera.sdk.internal.monitor.AppStateMonitor
import io.tormera.sdk.ShowError
import io.tormera.sdk.StoreLaunchHandler
import io.tormera.sdk.ThemeProvider.sdkTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AdActivity : OrientationActivity() {

    internal companion object {

        /**
         * Decides whether a tap at (x, y) inside a container of the given size counts for the
         * current load state; a null state is never a hit.
         */
        @JvmStatic
        public fun isInsideTapZone(activity: AdActivity, x: Float, y: Float, containerWidth: Float, containerHeight: Float, loadState: LoadState?): Boolean {
            val screenWidth = containerWidth
            val screenHeight = containerHeight
            loadState ?: return false
            return when (loadState) {
                // On the end screen this is true for the quarter at or right of the horizontal
                // middle and at or below the vertical middle, where the button sits. On a
                // 1000x2000 screen, x >= 500 and y >= 1000.
                LoadState.ENDSCREEN -> {
                    val center = Offset(screenWidth / 2f, screenHeight / 2f)
                    x >= center.x && y >= center.y
                }
                // During playback only the middle half of each axis counts, with both bounds
                // inclusive. On a 1000x2000 container that is x in 250..750 and y in 500..1500.
                LoadState.PLAYBACK -> {
                    val lowerBoundX = screenWidth / 4
                    val upperBoundX = screenWidth * 3 / 4

                    val lowerBoundY = screenHeight / 4
                    val upperBoundY = screenHeight * 3 / 4

                    x in lowerBoundX..upperBoundX && y in lowerBoundY..upperBoundY
                }
            }
        }

        /**
         * Runs as the errorLiveData observer: it logs the error type, which may be null, and
         * finishes the activity, which in turn leads to onDestroy.
         */
        @JvmStatic
        public fun onShowError(activity: AdActivity, e: ShowError?) {
            activity.logger.e("onError - ${e?.type}")

            activity.finish()
        }
    }

    /**
     * Scoped to this activity's ViewModelStore, so the same instance survives configuration
     * changes.
     */
    @Suppress("PropertyName")
    internal val viewModel: TormeraAdViewModel by ViewModelLazy(
        TormeraAdViewModel::class,
        { viewModelStore },
        { defaultViewModelProviderFactory },
        { defaultViewModelCreationExtras }
    )

    internal val eventBridge = CutoutPaddingHelper()

    private val logger = Logger(ClassNameUtils.tagOf(AdActivity::class.java))


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The observer is attached before resolving the ad so that an error set in the catch below
        // is still delivered once the activity is started.
        viewModel.errorLiveData.observe(this) { onShowError(this, it) }

        // If the registry cannot resolve the intent, no communication is set and none of the setup
        // below runs; onDestroy detects the missing communication and reports a system
        // force-close.
        val communication = try {
             AdActivityRegistry.resolveAd(intent)
        } catch(e : IllegalStateException){
            viewModel.errorLiveData.value = ShowError(ShowError.Type.FORCE_CLOSED_BY_SYSTEM)
            return
        }

        /* Configure the view model */
        viewModel.apply {
            this.communication = communication

            logger.d { "initialize - id = ${communication.id}" }

            // A missing config falls back to 10 seconds, so the timer runs for 10000 ms and then
            // invokes PlayerUnresponsiveError. It is started right away.
            val unresponsiveTimeoutSeconds = communication.configProvider.config()?.playbackUnresponsiveTimerSeconds ?: 10
            impressionTimer = PausableTimer(
                unresponsiveTimeoutSeconds * 1000L,
                completion = { PlayerUnresponsiveError(this, unresponsiveTimeoutSeconds)() }
            ).apply {
                start()
            }

            adId = communication.ad.advertising.id
            adPlayer = communication.ad.player

            isInitialized = communication.configProvider.config()?.fullscreenCtaEnabled ?: true

            // Only rewarded and interstitial ads can be shown here; any other type throws before a
            // behaviour is created.
            val adType = when(communication.ad.type){
                AdType.REWARDED -> AdFormat.REWARDED
                AdType.INTERSTITIAL -> AdFormat.INTERSTITIAL
                else -> throw IllegalArgumentException("Unsupported ad type: ${communication.ad.type}")
            }

            // one show handler is shared by whichever behaviour gets picked below
            val showHandler = RewardedShowHandler(
                listener = communication.listener,
                monitor = communication.monitor,
                rewardsManager = communication.rewardsManager,
                configProvider = communication.configProvider,
                ad = communication.ad,
                ioDispatcher = Dispatchers.IO,
                mainDispatcher = Dispatchers.Main
            )

            // Four combinations: the manager's type selects the handler family, and the ad format
            // selects the class within it. Any other manager type throws an IllegalStateException.
            fullscreenBehaviour = when(val mon = communication.onlineMonetizationManager){
                is MonetizationHandler ->
                    when(adType){
                        AdFormat.REWARDED -> StoreLaunchHandler(
                            mon,
                            showHandler,
                            TaggedLogger(ClassNameUtils.getSimpleClassName(StoreLaunchHandler::class.java))
                        )
                        AdFormat.INTERSTITIAL ->  PurchaseFlow(
                            mon,
                            showHandler,
                            TaggedLogger(ClassNameUtils.getSimpleClassName(PurchaseFlow::class.java))
                        )
                    }
                is MonetizationActionHandler -> when(adType){
                    AdFormat.REWARDED -> InAppMonetizationAdapter(
                        mon,
                        showHandler,
                        TaggedLogger(ClassNameUtils.getSimpleClassName(InAppMonetizationAdapter::class.java))
                    )
                    AdFormat.INTERSTITIAL -> OnlineMonetizationPurchaseHandler(
                        mon,
                        showHandler,
                        TaggedLogger(ClassNameUtils.getSimpleClassName(OnlineMonetizationPurchaseHandler::class.java))
                    )
                }
                else -> error("Unknown monetization manager")
            }
            isReady = fullscreenBehaviour.isShowing()

            // The skip delay is one second per retry; a retryCount of 5 gives 5000 ms, which is
            // also stored in duration as 5000f. The timer is created but not started here, and on
            // completion it sets canSkip.
            val skipDelayMillis = fullscreenBehaviour.retryCount * 1000L
            duration.value = skipDelayMillis.toFloat()

            skipEnabledTimer = PausableTimer(
                skipDelayMillis,
                completion = {
                    canSkip.value = true
                }
            )

            monitorToken = communication.monitor.subscribe(StateChangeLauncher(this))

            // The ad is interactive only when the app is in the foreground; mutedFlow is set to
            // the opposite just below, so it must come after this line.
            isInteractive.value = communication.monitor.currentState.app.type == AppStateMonitor.State.StateType.FOREGROUND

            trackImpression()

            refreshProductMeta()

            mutedFlow.value = isInteractive.value.not()

            // The player is shown last, after every view model field it may read has been set.
            adPlayer.show(viewModel, this@AdActivity)
        }

        // While the activity is at least started, each mutedFlow emission reapplies the system
        // bars; collection stops on stop and restarts on the next start.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.mutedFlow.collect {
                    updateSystemBars()
                }
            }
        }

        // Applies the initial bar state at once, before the collector above first runs.
        updateSystemBars()

        eventBridge.enableCutoutMode(this)

        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )

        // Back presses go to the view model instead of the default handling.
        onBackPressedDispatcher.addCallback(this) {
            viewModel.onBackPressed(this@AdActivity)
        }

        setContent {
            sdkTheme {
                AdActivityScreenBody(
                    activity = this,
                    viewModel = viewModel
                )
            }
        }
    }

    /**
     * Decides the final outcome of the show and reports it exactly once, when the activity is
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()

        var error = viewModel.errorLiveData.value

        // no communication means the activity was recreated by the system without an ad to show
        val hasCommunication = try {
            viewModel.communication
            true
        } catch (e: UninitializedPropertyAccessException) {
            false
        }
        if(!hasCommunication){
            error = ShowError(ShowError.Type.FORCE_CLOSED_BY_SYSTEM)
        }

        // A system force-close has no usable communication, so the tracker comes from
        // SdkSingletons and the failure is logged on a new IO scope that outlives the activity.
        // This branch does not notify the fullscreen behaviour and does not touch the registry.
        if (error != null && error.type == ShowError.Type.FORCE_CLOSED_BY_SYSTEM) {
            val failure = error
            val tracker = SdkSingletons.compositeStore(applicationContext).analytics
            CoroutineScope(Dispatchers.IO).launch {
                ShowFailureLogger(tracker, failure).log()
            }
        } else {
            val communication = viewModel.communication
            val tracker = communication.repository.analytics

            error?.also {
                // Ad extras are added after these keys, so an extra with the same key replaces the
                // value here.
                val data = mapOf(
                    "reason" to it.type.nameBeautified,
                    "detailed_reason" to it.message,
                    "segment_control_state" to null
                )

                val adExtras = communication.ad.extras.mapValues { it.value.toString() }

                val errorEvent = AnalyticEventMeta("show_failed", data + adExtras)

                tracker.trackEventWithData(errorEvent, communication.ad, null, null)

                // The detailed error is only kept in the show_failed event; the behaviour below
                // receives the generic ERROR_WHILE_SHOWING, and that non-null error skips the
                // force-close block below.
                error = ShowError(ShowError.Type.ERROR_WHILE_SHOWING)
            }

            // closed before finishing without any error
            if (!viewModel.finished && error == null) {
                val adData = communication.ad

                val shouldGiveReward = communication.configProvider.config()?.giveOfflineRewardForAppForceClose ?: true

                if (shouldGiveReward) {
                    val data = mapOf("reason" to ShowError.Type.FORCE_CLOSED_BY_APPLICATION.nameBeautified)

                    tracker.trackEventWithData(AnalyticEventMeta("show_complete", data), adData, null, null)
                } else {
                    val abortError = ShowError(ShowError.Type.FORCE_CLOSED_BY_APPLICATION)
                    error = abortError

                    val data = mapOf("reason" to abortError.type.nameBeautified)

                    tracker.trackEventWithData(AnalyticEventMeta("show_aborted", data), adData, null, null)
                }
            }

            // The error may be null here, which is the case for a normal finish or a rewarded
            // force-close.
            viewModel.fullscreenBehaviour.onError(error)

            /* Remove the communication channel */
            AdActivityRegistry.logger.d { "removeCommunication - id = ${communication.id}" }
            // Removing the entry by id means later lookups of this communication in the registry
            // no longer find it.
            AdActivityRegistry.communications.remove(communication.id)

            CoroutineScope(Dispatchers.IO).launch {
                CommunicationConnectCoroutine(viewModel)()
            }
        }
    }

    /**
     * Bars may have been revealed while the activity was in the background, so they are reapplied.
     */
    override fun onResume() {
        super.onResume()

        updateSystemBars()
    }

    // go to fullscreen again as soon as window regains focus
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        updateSystemBars()

        // Runs AdLoadingLambda with the new focus state on the view model's main dispatcher, in a
        // new scope not tied to the lifecycle.
        CoroutineScope(viewModel.mainDispatcher).launch {
            AdLoadingLambda(viewModel, hasFocus)()
        }
    }

    /**
     * Applies the system bar visibility for the current muted state.
     */
    internal fun updateSystemBars(){
        // Walks the ContextWrapper chain to the nearest Activity. Called on this activity, it
        // returns at the first check.
        fun Context.findActivity(): Activity? {
            var context = this
            while (context is ContextWrapper) {
                if (context is Activity) return context
                context = context.baseContext
            }
            return null
        }

        // The muted state is read once per call, so each mutedFlow change needs its own call.
        var isMuted = viewModel.mutedFlow.value

        (findActivity()?.window)?.apply {
            WindowInsetsControllerCompat(this, this.decorView).let {
                // When muted the status bar stays visible and only navigation is hidden; otherwise
                // all system bars are hidden.
                if (isMuted) {
                    it.show(
                        WindowInsetsCompat.Type.statusBars()
                    )
                    it.hide(
                        WindowInsetsCompat.Type.navigationBars()
                    )
                }else{
                    it.hide(
                        WindowInsetsCompat.Type.systemBars()
                    )
                }

                // system bars can be revealed temporarily by swiping from the screen edge
                it.systemBarsBehavior =
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

            }

        }
    }

}
