/*
 * An Android activity that shows the claim-reward Compose screen full screen and reports how it
 * ended. onCreate reads the hand-over data from the intent, configures the view model, subscribes
 * it to the network monitor, sets the content and starts loadRewards. Focus changes, onResume and
 * onPause pass visibility to the view model. Any error set on errorFlow finishes the activity.
 * onDestroy then tells the listener and analytics how the screen ended and releases the
 * communication, except during a configuration change, where it only drops the network
 * subscription.
 */
package io.tormera.sdk.open.claimReward

import android.os.Bundle
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import io.tormera.sdk.ActivityLifecycleBinder
import io.tormera.sdk.AnalyticsEvent
import io.tormera.sdk.ClaimRewardError
import io.tormera.sdk.ClaimRewardScreen
import io.tormera.sdk.ClaimRewardTheme
import io.tormera.sdk.ClaimRewardViewModel
import io.tormera.sdk.CommunicationStore
import io.tormera.sdk.Logger
import io.tormera.sdk.NetworkStatus
import io.tormera.sdk.NetworkStatusListener
import io.tormera.sdk.TormeraReward
import io.tormera.sdk.SdkSingletons
import io.tormera.sdk.tagOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

internal class ClaimRewardActivity : ComponentActivity(), ViewTreeObserver.OnWindowFocusChangeListener {

    private val logger = Logger(tagOf(ClaimRewardActivity::class.java))
    /**
     * Neither flow replays, so a value emitted while nothing collects is dropped.
     */
    private val windowFocusFlow = MutableSharedFlow<Boolean>()
    /**
     * Drives the screen's exit animation; the view model's onClose emits false here instead of
     * finishing directly.
     */
    private val visibleFlow = MutableSharedFlow<Boolean>()
    private val lifecycleBinder = ActivityLifecycleBinder()

    internal val viewModel: ClaimRewardViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        logger.d("onCreate")

        super.onCreate(savedInstanceState)
        // Every error routed through errorFlow ends in onError, which calls finish(); onDestroy
        // later reads the same value to decide what to report.
        viewModel.errorFlow.observe(this) { onError(it) }

        val communication = try {
            CommunicationStore.fromIntent(intent)
        } catch (e: IllegalStateException) {
            logger.d("Cannot read intent data")
            // The observer registered above reacts to this and finishes the activity.
            viewModel.errorFlow.value = ClaimRewardError(ClaimRewardError.Type.FORCE_CLOSED_BY_SYSTEM)
            // Returning here leaves communication and networkToken uninitialized, which onDestroy
            // checks for.
            return
        }

        // set up the view model with the data handed over by the intent
        viewModel.logger.d("initialize - id = ${communication.id}")
        viewModel.onClose = {
            CoroutineScope(Dispatchers.Main).launch {
                visibleFlow.emit(false)
            }
        }
        viewModel.communication = communication
        // When the config provides no claim-reward settings, the close button is shown, auto-claim
        // is off and the close delay is 15 seconds.
        viewModel.showCloseButton = communication.configProvider.claimRewardConfig()?.showCloseButton ?: true
        viewModel.autoClaim = communication.configProvider.claimRewardConfig()?.autoClaim ?: false
        viewModel.closeDelaySeconds = communication.configProvider.claimRewardConfig()?.closeDelaySeconds ?: 15
        viewModel.autoClaimState.value = viewModel.autoClaim
        // The returned token must be unsubscribed in onDestroy, on both the configuration-change
        // path and the final path.
        viewModel.networkToken = communication.networkMonitor.subscribe(NetworkStatusListener(viewModel))
        viewModel.rewards = viewModel.communication.rewards
        // Setup continues after this error, so onDestroy finds communication set and reports
        // NO_UNCLAIMED_REWARDS through onRewardScreenFailed.
        if (viewModel.rewards.isEmpty()) {
            viewModel.errorFlow.value = ClaimRewardError(
                ClaimRewardError.Type.NO_UNCLAIMED_REWARDS,
                "Started ClaimRewardActivity without unclaimed rewards"
            )
        }

        // Keeps the display awake while this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        window?.let {
            // Hides the system bars, which a swipe shows only briefly; onResume and focus changes
            // apply this again.
            WindowInsetsControllerCompat(it, it.decorView).apply {
                hide(WindowInsetsCompat.Type.systemBars())
                systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }

        lifecycleBinder.bind(activity = this)
        onBackPressedDispatcher.addCallback(this, false) { }

        setContent {
            val hapticFeedback = LocalHapticFeedback.current

            val onRewardClosed = {
                hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                viewModel.close()
            }
            val onRewardClaimed = {
                hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                viewModel.claimRewards()
            }

            // Starts as true, so the screen is shown until onClose emits false.
            val isScreenVisible by visibleFlow.collectAsState(true)

            // Starting at false while the target becomes true makes the screen animate in on first
            // composition.
            val state = remember { MutableTransitionState(false) }
            LaunchedEffect(isScreenVisible) {
                state.targetState = isScreenVisible
            }

            ClaimRewardTheme(dynamicColor = false) {
                ClaimRewardScreen(
                    viewModel = viewModel,
                    onClose = onRewardClosed,
                    transitionState = state,
                    onClaim = onRewardClaimed
                )
            }
        }

        // Registers this activity as a window focus listener, so the method below can run for both
        // the activity callback and the view tree listener.
        setFocusListener(attach = true)

        viewModel.logger.d("start")
        // Runs on the view model's dispatcher in a scope not tied to the activity's lifecycle.
        CoroutineScope(viewModel.dispatcher).launch {
            viewModel.loadRewards()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        // setVisible is called with the focus value, so losing focus to a dialog or the
        // notification shade reports the screen as not visible.
        CoroutineScope(Dispatchers.Main).launch {
            // hide the system bars again whenever the focus changes
            this@ClaimRewardActivity.window?.let {
                WindowInsetsControllerCompat(it, it.decorView).apply {
                    hide(WindowInsetsCompat.Type.systemBars())
                    systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            }

            windowFocusFlow.emit(hasFocus)
            viewModel.setVisible(hasFocus)
        }
    }

    override fun onResume() {
        super.onResume()

        this.window?.let {
            WindowInsetsControllerCompat(it, it.decorView).apply {
                hide(WindowInsetsCompat.Type.systemBars())
                systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }

        // Paired with onPause below, which reports not visible.
        viewModel.setVisible(true)
    }

    override fun onPause() {
        super.onPause()
        viewModel.setVisible(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        logger.d("onDestroy")

        // Must happen on every destroy, including configuration changes, because onCreate attaches
        // this activity again.
        setFocusListener(attach = false)

        // The view model outlives a configuration change and the recreated activity subscribes
        // again in onCreate, so only the current subscription is dropped here.
        if (isChangingConfigurations) {
            try {
                // networkToken is unset if onCreate returned early because the intent could not be
                // read.
                viewModel.networkToken.unsubscribe()
            } catch (e: UninitializedPropertyAccessException) {
            }
            return
        }

        viewModel.logger.d("cleanup")
        viewModel.isDestroyed = true
        // the communication is only set once the intent could be read
        val hasCommunication = try {
            viewModel.communication
            true
        } catch (e: UninitializedPropertyAccessException) {
            false
        }
        // Without a communication there is no listener to notify, so the case is treated as a
        // system force-close whatever errorFlow holds.
        val error = if (hasCommunication) {
            viewModel.errorFlow.value
        } else {
            ClaimRewardError(ClaimRewardError.Type.FORCE_CLOSED_BY_SYSTEM)
        }

        // A system force-close may have no communication at all, so tracking goes through the
        // SDK's own analytics session instead of notifying the listener or releasing the store.
        if (error != null && error.type == ClaimRewardError.Type.FORCE_CLOSED_BY_SYSTEM) {
            // Tracked on the IO dispatcher in a scope independent of the activity, which is being
            // destroyed.
            val eventTracker = SdkSingletons.compositeStore(applicationContext).analytics
            CoroutineScope(Dispatchers.IO).launch {
                eventTracker.trackEvent(claimFailedEvent(error), networkStatus = NetworkStatus.OFFLINE)
            }
        } else {
            // Null entries are dropped; the listener always gets a list, possibly empty.
            val claimedRewards = viewModel.claimedRewards.filterNotNull()
            viewModel.logger.d(claimedRewards.joinToString { it.id })
            val listener = viewModel.communication.listener
            // The listener hears about claimed rewards and purchases before the failure or close
            // callback below.
            listener.onUserClaimedRewards(claimedRewards.map { TormeraReward(it.id) })

            if (viewModel.purchasedProducts.isNotEmpty()) {
                viewModel.logger.d("onUserPurchasedProducts with: ${viewModel.purchasedProducts}")
                viewModel.communication.listener.onUserPurchasedProducts(viewModel.purchasedProducts)
            }

            // Error path: the listener gets onRewardScreenFailed, then the communication is
            // finished, cr_failed is tracked, and the subscription and store entry are released.
            if (error != null) {
                viewModel.communication.listener.onRewardScreenFailed(error)
                viewModel.communication.onFinish()
                viewModel.communication.analytics
                    .trackEvent(claimFailedEvent(error), networkStatus = NetworkStatus.OFFLINE)
                viewModel.networkToken.unsubscribe()
                CommunicationStore.release(viewModel.communication)
            } else {
                // A close not made by the user is logged as a force-close by the application; a
                // user close is logged with a null reason.
                if (!viewModel.isClosedByUser) {
                    viewModel.communication.analytics.trackEvent(
                        AnalyticsEvent(
                            "cr_closed",
                            mapOf("reason" to ClaimRewardError.Type.FORCE_CLOSED_BY_APPLICATION.nameBeautified)
                        ),
                        networkStatus = NetworkStatus.OFFLINE
                    )
                } else {
                    viewModel.communication.analytics.trackEvent(
                        AnalyticsEvent("cr_closed", mapOf("reason" to null)),
                        networkStatus = NetworkStatus.OFFLINE
                    )
                }
                viewModel.logger.d("onRewardScreenClosed")
                viewModel.communication.listener.onRewardScreenClosed()
                viewModel.communication.onFinish()
                viewModel.networkToken.unsubscribe()
                // Released last because the steps above still read the communication.
                CommunicationStore.release(viewModel.communication)
            }
        }
    }

    /**
     * The claim screen's failure event, with the same reason fields as show_failed.
     */
    private fun claimFailedEvent(error: ClaimRewardError) = AnalyticsEvent(
        "cr_failed",
        mapOf("reason" to error.type.nameBeautified, "detailed_reason" to error.message)
    )

    /**
     * The error itself is only logged here; onDestroy reads it from errorFlow.
     */
    private fun onError(error: ClaimRewardError?) {
        logger.e("onError - ${error?.type}")
        finish()
    }

    private fun setFocusListener(attach: Boolean) {
        // If the content view or its root is missing, nothing is attached or removed.
        val rootView = findViewById<FrameLayout>(android.R.id.content)?.rootView
        val globalLayoutListener: ViewTreeObserver = rootView?.viewTreeObserver ?: return

        if (attach)
            globalLayoutListener.addOnWindowFocusChangeListener(this)
        else
            globalLayoutListener.removeOnWindowFocusChangeListener(this)
    }

}
