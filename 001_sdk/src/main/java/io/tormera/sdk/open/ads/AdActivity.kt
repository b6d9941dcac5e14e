/*
 * Hosts a fullscreen rewarded or interstitial ad. onCreate looks up the ad communication tied to
 * the launching intent, copies its ad data and config into the AdViewModel, builds the behaviour,
 * timers and state subscription, attaches the player and sets the Compose content. Errors posted
 * by the view model finish the activity, while finish requests and back presses are handed to the
 * view model. onDestroy works out the outcome (system force close, show failure, app force close
 * or normal end), tracks the matching event, finishes the behaviour and removes the communication
 * from the registry. System bars are reapplied on resume and on focus changes.
 */
package io.tormera.sdk.open.ads

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import io.tormera.sdk.AdCommunicationRegistry
import io.tormera.sdk.AdFormat
import io.tormera.sdk.AdLogger
import io.tormera.sdk.AdType
import io.tormera.sdk.AdViewModel
import io.tormera.sdk.AnalyticsEvent
import io.tormera.sdk.AppTheme
import io.tormera.sdk.BackPressHandler
import io.tormera.sdk.BaseActivity
import io.tormera.sdk.CountdownAction
import io.tormera.sdk.ForceCloseAction
import io.tormera.sdk.InAppPurchaseAction
import io.tormera.sdk.LogTags
import io.tormera.sdk.TormeraAds
import io.tormera.sdk.ProductAdvertiser
import io.tormera.sdk.ReadyFlagSetter
import io.tormera.sdk.RewardedBehaviour
import io.tormera.sdk.SdkContainer
import io.tormera.sdk.ShowError
import io.tormera.sdk.ShowHandler2
import io.tormera.sdk.StateCollector
import io.tormera.sdk.UnresponsiveTimeoutAction
import io.tormera.sdk.WindowFocusAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AdActivity : BaseActivity() {
    val backPressHandler = BackPressHandler()
    /**
     * The viewModels delegate keeps one AdViewModel for this activity across configuration
     * changes, so state set in onCreate lives in the view model rather than in activity fields.
     */
    val viewModel by viewModels<AdViewModel>()
    val logger = AdLogger(LogTags.tagOf(AdActivity::class.java))

    companion object {
        @JvmStatic
        var sharedCounter = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        logger.info { "onCreate" }
        super.onCreate(savedInstanceState)

        // Any error posted to the view model, including the one set below when lookup fails, is
        // logged with its type and ends the activity.
        viewModel.errors.observe(this) {
            logger.error("onError - ${it?.type}")
            finish()
        }
        viewModel.finishRequest.observe(this) {
            viewModel.onFinishRequested(
                activity = this
            )
        }

        // Lookup uses the launching intent, so the activity only works when started with an intent
        // the registry recognises; on failure nothing below runs and no content is set.
        val communication = try {
            AdCommunicationRegistry.getCommunication(
                intent = intent
            )
        } catch (exception: IllegalStateException) {
            logger.exception(exception) {
                "Unable to retrieve ad communication"
            }

            viewModel.errors.value = ShowError(ShowError.Type.FORCE_CLOSED_BY_SYSTEM)
            return
        }

        with (viewModel) {
            this.communication = communication
            this.logger.info { "initialize - id = ${communication.id}" }

            // A missing config falls back to 10 seconds, giving the unresponsive countdown a start
            // time of 10 * 1000 = 10000 ms; the timer starts at once, before the behaviour exists.
            val unresponsiveTimeoutSeconds = communication.configProvider.config()?.playbackUnresponsiveTimerSeconds ?: 10
            unresponsiveTimer = CountdownAction(
                startTime = unresponsiveTimeoutSeconds * 1000L,
                onEachSecond = UnresponsiveTimeoutAction(viewModel = this@with, timeoutSeconds = unresponsiveTimeoutSeconds),
            ).apply { start() }
            adId = communication.adData.adId
            adPlayer = communication.adData.player

            isCtaEnabled = communication.configProvider.config()?.fullscreenCtaEnabled ?: true

            val adFormat = communication.adData.format
            // Only REWARDED and INTERSTITIAL formats are shown here; any other format throws
            // before the view model is fully set up.
            val adType = when(adFormat) {
                AdFormat.REWARDED -> AdType.REWARDED
                AdFormat.INTERSTITIAL -> AdType.INTERSTITIAL
                else -> throw IllegalArgumentException("Unsupported ad type: $adFormat")
            }


            val onlineMonetizationManager = communication.onlineMonetizationManager

            val showHandler2 = ShowHandler2(
                requestDataSource = communication.requestDataSource,
                adDataSource = communication.adDataSource,
                adListener = communication.configProvider,
                adCallbackSlot = communication.adData,
                ioDispatcher = Dispatchers.IO,
                mainDispatcher = Dispatchers.Main
            )

            // The behaviour needs a ProductAdvertiser; any other monetization manager type throws
            // instead of showing the ad.
            if (onlineMonetizationManager is ProductAdvertiser) {
                fullscreenBehaviour = when (adType) {
                    AdType.INTERSTITIAL -> InAppPurchaseAction(
                        productAdvertiser = onlineMonetizationManager,
                        showHandler = showHandler2,
                        logger = AdLogger(LogTags.tagOf(InAppPurchaseAction::class.java))
                    )

                    AdType.REWARDED -> RewardedBehaviour(
                        productAdvertiser = onlineMonetizationManager,
                        showHandler = showHandler2,
                        logger = AdLogger(LogTags.tagOf(RewardedBehaviour::class.java))
                    )
                }

                hasStarted = fullscreenBehaviour.hasStarted()
                // The behaviour's duration in seconds becomes milliseconds, so a duration of 5
                // gives startTime 5000 and shortestDuration 5000f; the skip countdown below starts
                // from the same value but is not started here.
                startTime = fullscreenBehaviour.durationSeconds() * 1000L
                shortestDuration.value = startTime.toFloat()

                skipHiddenFlow = CountdownAction(
                    startTime = startTime,
                    onEachSecond = ReadyFlagSetter(viewModel = this@with),
                )

                // The returned token is kept in the view model, and the initial product meta is
                // read straight from the data source before refreshState runs.
                monitorToken = communication.adDataSource.subscribe(StateCollector(this@with))

                productMeta.value = communication.adDataSource.current.product.meta
                refreshState()

                // Interaction stays blocked while product meta is false; updateSystemBars reads
                // this same flag to choose which bars to hide.
                isInteractionBlocked.value = !productMeta.value

                // The player is attached last, after every view model field it may read has been
                // set.
                adPlayer.attach(viewModel = this@with, activity = this@AdActivity)
            } else {
                throw IllegalStateException("Unknown monetization manager")
            }
        }

        // repeatOnLifecycle starts the collectors each time the activity reaches STARTED and
        // cancels them when it drops below, so flows are not collected while stopped.
        lifecycleScope.launch {
            repeatOnLifecycle(state = Lifecycle.State.STARTED) {
                collectStateFlows(activity = this@AdActivity)
            }
        }

        updateSystemBars()

        backPressHandler.attach(activity = this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Registering the callback with this activity routes back presses to the view model
        // instead of the default finish.
        onBackPressedDispatcher
            .addCallback(this) {
                viewModel.onBackPressed(
                    activity = this@AdActivity
                )
            }

        setContent { AppTheme { AdSurfaceLambda(activity = this, communication = communication) } }
    }

    override fun onDestroy() {
        super.onDestroy()

        logger.info { "onDestroy" }

        val viewModel = viewModel

        // The outcome starts from whatever error the view model holds; null means no error was
        // reported.
        var showError = viewModel.errors.value

        val communication = viewModel.communication

        // A missing communication means onCreate never wired the view model, so it is treated as a
        // system force close.
        if (communication == null) {
            showError = ShowError(ShowError.Type.FORCE_CLOSED_BY_SYSTEM)
        }

        // This path uses the application-level container, since the communication may be null, and
        // runs on a separate IO scope because the activity is already being torn down.
        if (showError?.type == ShowError.Type.FORCE_CLOSED_BY_SYSTEM) {
            val context = applicationContext

            val controller = SdkContainer.of(context).eventTracker()

            CoroutineScope(TormeraAds.dispatcherProvider.IO).launch(
                block = ForceCloseAction(
                    mediationEvents = controller,
                    showError = showError
                )
            )
        } else {
            // The non-null assertion holds because a null communication always forces the
            // FORCE_CLOSED_BY_SYSTEM branch above.
            val adEventTracker = communication!!.container.eventTracker()

            // A reported error is tracked as show_failed with its reason, message and any segment
            // targeting data, then replaced by ERROR_WHILE_SHOWING before it reaches the
            // behaviour.
            if (showError != null) {
                val segmentTargetingInfo = communication.adData.segmentTargetingInfo

                adEventTracker.track(
                    adEvent = AnalyticsEvent(
                        source = "show_failed",
                        eventData = mapOf(
                            "reason" to showError.type.getNameBeautified(),
                            "detailed_reason" to showError.message,
                            "segment_control_state" to null
                        ) + (segmentTargetingInfo?.toEventData() ?: emptyMap())
                    ),
                    adCallbackSlot = communication.adData
                )

                showError = ShowError(ShowError.Type.ERROR_WHILE_SHOWING)
            }

            // Closed by the app before the ad finished
            if (!viewModel.isClosing && showError == null) {
                // A missing config counts as true, so the close is tracked as show_complete and
                // showError stays null; otherwise it becomes FORCE_CLOSED_BY_APPLICATION and is
                // tracked as show_aborted.
                if (communication.configProvider.config()?.giveOfflineRewardForAppForceClose ?: true) {
                    adEventTracker.track(
                        adEvent = AnalyticsEvent(
                            source = "show_complete",
                            eventData = mapOf(
                                "reason" to ShowError.Type.FORCE_CLOSED_BY_APPLICATION.getNameBeautified()
                            )
                        ),
                        adCallbackSlot = communication.adData
                    )
                } else {
                    showError = ShowError(ShowError.Type.FORCE_CLOSED_BY_APPLICATION)
                    adEventTracker.track(
                        AnalyticsEvent(
                            "show_aborted",
                            mapOf(
                                "reason" to showError.type.getNameBeautified()
                            )
                        ),
                        communication.adData
                    )
                }
            }

            // A null error here tells the behaviour the show ended without failure.
            viewModel.fullscreenBehaviour.finish(showError)

            AdCommunicationRegistry.logger.info { "removeCommunication - id = ${communication.id}" }
            // The registry entry is removed only after the behaviour has been finished with the
            // final outcome.
            AdCommunicationRegistry.communications.remove(key = communication.id)
        }
    }

    override fun onResume() {
        super.onResume()
        updateSystemBars()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        updateSystemBars()
        with (viewModel) {
            // Each focus change launches a WindowFocusAction in a new scope on the view model's
            // main dispatcher, passing the current focus state.
            with (CoroutineScope(mainDispatcher)) {
                launch(block = WindowFocusAction(
                    viewModel = viewModel,
                    focusState = hasFocus
                ))
            }
        }
    }

    fun updateSystemBars() {
        val isInForeground = viewModel.isInteractionBlocked.value

        // Unwrap the context until the hosting activity is found
        var context: Context = this
        var window: Window? = null
        // For an activity this exits on the first check; the loop only walks base contexts when
        // given a wrapper, and stops with a null window on a context that is neither.
        while (true) {
            if (context is Activity) {
                window = context.window
                break
            }
            if (context !is ContextWrapper) {
                break
            }
            context = context.baseContext
        }

        if (window != null) {
            val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)

            // Blocked interaction keeps the status bar visible and hides only navigation;
            // otherwise every system bar is hidden.
            if (isInForeground) {
                windowInsetsController.show(WindowInsetsCompat.Type.statusBars())
                windowInsetsController.hide(WindowInsetsCompat.Type.navigationBars())
            } else {
                windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
            }

            // Hidden bars can still be revealed temporarily by a swipe from the screen edge.
            windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE;
        }
    }
}
