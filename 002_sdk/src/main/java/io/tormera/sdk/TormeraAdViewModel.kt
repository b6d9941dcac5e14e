/*
 * Drives a fullscreen video ad screen by holding the Compose state that the UI reads: overlays,
 * skip button, mute, end screen and playback progress. The player and the hosting screen call back
 * through InteractionListener. onStart starts the skip-enabled timer. onScroll reports progress
 * milestones, each at most once. onClick marks the video as ended and starts the end-screen
 * countdown. App and network changes arrive through onAppStateChanged, which pauses or resumes the
 * player and timers. The lateinit collaborators must be assigned before any callback arrives;
 * onCleared checks only communication before releasing them.
 */
package io.tormera.sdk

import android.app.Activity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import io.tormera.sdk.internal.monitor.AppStateMonitor
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.seconds

/**
 * mainDispatcher runs the debounce coroutine launched by startDebounce.
 */
internal class TormeraAdViewModel(
    internal val mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : ViewModel(), InteractionListener {
    internal val logger = TaggedLogger(ClassNameUtils.getSimpleClassName(TormeraAdViewModel::class.java))
    val overlayShown  = androidx.compose.runtime.mutableStateOf(false)
    val finishRequested = androidx.compose.runtime.mutableStateOf(false)
    val loading = androidx.compose.runtime.mutableStateOf(false)
    var skipVisible = androidx.compose.runtime.mutableStateOf(false)
    var canSkip = androidx.compose.runtime.mutableStateOf(false)
    /**
     * Null means the mute state is not known yet, and toggleMute does nothing until it is set;
     * onStart sets it when muting by default.
     */
    var isMuted = mutableStateOf<Boolean?>(null)
    var isEnded = androidx.compose.runtime.mutableStateOf(false)
    var isInteractive = androidx.compose.runtime.mutableStateOf(false)
    /**
     * Selects the click source in onGesture, and onBackPressed does nothing while this is
     * ENDSCREEN.
     */
    var screenState = androidx.compose.runtime.mutableStateOf(AdScreen.PLAYBACK)
    var isDebouncing = androidx.compose.runtime.mutableStateOf(false)
    /**
     * Set by the first refreshProductMeta call; reading getProductMeta or productMeta before that
     * throws, as for any uninitialized lateinit.
     */
    private lateinit var _productMeta: MutableState<ProductMeta>
    /**
     * Holds only the first error, because onError returns once a value is present.
     */
    val errorLiveData = androidx.lifecycle.MutableLiveData<ShowError>()
    val shouldClose = mutableStateOf(false)
    /**
     * Non-null while the automatic appsheet countdown is pending; startEndCountdown checks it so a
     * second countdown is not created.
     */
    private var endTimer: PausableTimer? = null
    var playbackProgress = androidx.compose.runtime.mutableStateOf(0.0f)
    var duration = androidx.compose.runtime.mutableStateOf(1.0f)

    /**
     * These lateinit fields are read by almost every method, so they must be assigned before the
     * first callback.
     */
    lateinit var communication: AdActivityCommunication
    lateinit var adId: String
    lateinit var adPlayer: AdOverlay
    lateinit var monitorToken: Subscription
    lateinit var fullscreenBehaviour: AdInstance

    /**
     * Its accumulatedMillis is compared with 30000 in onBackPressed to decide whether a back press
     * ends the ad.
     */
    lateinit var skipEnabledTimer: PausableTimer
    /**
     * Paused and restarted with app visibility, then dropped for good once playback reports START.
     */
    internal var impressionTimer: PausableTimer? = null
    /**
     * Created once by startSkipTimer; later calls restart this same timer, so its delay is fixed
     * when it is first created.
     */
    private var skipButtonTimer: PausableTimer? = null
    internal val mutedFlow = MutableStateFlow(false)

    var isReady: Boolean = false

    internal var isInitialized: Boolean = false
    internal var finished: Boolean = false
    var skipped: Boolean = false
    /**
     * Counts from 0 to 4 and moves at most one step per onScroll call, so each milestone fires
     * once and in order.
     */
    private var quartileIndex: Int = 0
    var isVisibleToUser: Boolean = false

    /**
     * In the background or when not visible to the user, this only pauses. Otherwise it resumes,
     * sets isInteractive from network connectivity and mutes the flow while offline.
     */
    internal suspend fun onAppStateChanged(state: BreathState) {
        val isAppForeground: Boolean = state.app.type == AppStateMonitor.State.StateType.FOREGROUND
        if (!isAppForeground) {
            impressionTimer?.pause()
            pauseAd()
            return
        }

        if (!isVisibleToUser) {
            impressionTimer?.pause()
            pauseAd()
            return
        }

        impressionTimer?.start()
        resumeAd()

        isInteractive.value = state.network.isConnected
        mutedFlow.value = !isInteractive.value

        if (isInteractive.value) {
            finishRequested.value = false
            // The resumeAd call above returns early while finishRequested is true; clearing the
            // flag first lets this second call actually resume.
            resumeAd()
            trackImpression()
        } else {
            // Offline, the automatic appsheet close request is withdrawn.
            shouldClose.value = false
        }

        if (state.trigger == BreathTrigger.APP
            && state.app.reason == AppStateMonitor.State.Reason.OTHER
            && isInteractive.value
            && communication.configProvider.getConfig()?.adAutoAppsheetEnabled == true) {
            pauseAd()
            // delay suspends the caller, so this method must run inside a coroutine.
            delay(200)
            pauseAd()
            shouldClose.value = true
        }
    }

    /**
     * A purchased ad stays open only when the config explicitly disables closing after purchase. A
     * missing config compares as not false and closes.
     */
    internal fun onCloseRequested(activity: Activity) {
        if (communication.ad.advertising.purchaseStatus == 1
            && communication.configProvider.getConfig()?.playbackCloseAfterPurchaseEnabled == false) {
            return
        }

        showEndScreen()
        finishActivity(activity)
    }

    /**
     * resumeAd refuses to resume while any of these overlay flags is set.
     */
    fun isAnyOverlayVisible(): Boolean {
        return overlayShown.value
                || finishRequested.value
                || loading.value
                || shouldClose.value
    }

    internal fun refreshProductMeta() {
        // screenState is left alone only when the ad is not ready and the video both ended and was
        // skipped.
        if (fullscreenBehaviour.isReady()
            || !isEnded.value
            || !skipped
        ) {
            screenState.value =
                if (isEnded.value) AdScreen.ENDSCREEN else AdScreen.PLAYBACK
        }

        val product = fullscreenBehaviour.view
        val product2 = ProductMeta(
            iconBitmap = product.loadIcon(communication.imageLoader),
            product = product,
        )

        // The first call creates the state; later calls replace its value, so observers of
        // productMeta see the update.
        if (!::_productMeta.isInitialized) {
            _productMeta = mutableStateOf(product2)
            return
        }

        _productMeta.value = product2
    }

    internal fun trackImpression() {
        val controller = communication.appSheetDisplayController
        controller.removeItems(listOf(communication.ad.advertising))
    }

    /**
     * The skip button timer is only paused after the end, since startSkipTimer runs only once the
     * video has ended.
     */
    internal fun pauseAd() {
        adPlayer.pause()
        skipEnabledTimer.pause()
        if (isEnded.value) {
            skipButtonTimer?.pause()
        }
    }

    internal fun resumeAd() {
        if (isAnyOverlayVisible()) return
        adPlayer.resume()
        skipEnabledTimer.start()
        if (isEnded.value) {
            startSkipTimer()
        }
    }

    /**
     * While the flag is true, onGesture ignores gestures; it clears itself after 2 seconds.
     */
    internal fun startDebounce() {
        isDebouncing.value = true
        CoroutineScope(mainDispatcher).launch {
            delay(2.seconds)
            isDebouncing.value = false
        }
    }

    fun showEndScreen() {
        isEnded.value = true
        overlayShown.value = false
        startEndCountdown()
    }

    /**
     * Shows the skip button after a delay and, when enabled, schedules the automatic appsheet.
     * Example: with no configured delay, the timer fires after 3 * 1000 = 3000 ms. Online, it sets
     * shouldClose and pauses; offline, it leaves shouldClose false.
     */
    private fun startEndCountdown() {
        startSkipTimer()
        refreshProductMeta()
        if (communication.configProvider.getConfig()?.adAutoAppsheetEnabled == true && endTimer == null) {
            val autoAppsheetDelay = communication.configProvider.getConfig()?.adCompletionAutomaticAppsheetDelay ?: 3
            val timer = PausableTimer(autoAppsheetDelay * 1000L) {
                shouldClose.value = isInteractive.value
                if (shouldClose.value) {
                    pauseAd()
                }
                cancelEndTimer()
            }
            endTimer = timer
            timer.start()
        }
        // A skipped ad does not report completion; skipAd sets skipped before reaching here.
        if (!skipped) {
            fullscreenBehaviour.onAdCompleted()
        }
    }

    /**
     * The delay depends on connectivity at creation. With no config, the button appears after 5000
     * ms online or 1000 ms offline.
     */
    private fun startSkipTimer() {
        val skipButtonTimerValue = skipButtonTimer
        if (skipButtonTimerValue != null) {
            skipButtonTimerValue.start()
            return
        }
        val property = communication.configProvider
        val duration =
            if (isInteractive.value) {
                (property.getConfig()?.adCompletionCloseDelay ?: 5)
            } else {
                (property.getConfig()?.adCompletionOfflineCloseDelay ?: 1)
            }
        val skipButtonTimerValue2 =
            PausableTimer(
                duration * 1000L,
            ) {
                skipVisible.value = true
            }
        skipButtonTimerValue2.start()
        skipButtonTimer = skipButtonTimerValue2
    }

    /**
     * Pausing and dropping the reference lets a later startEndCountdown create a fresh countdown.
     */
    internal fun cancelEndTimer() {
        endTimer?.pause()
        endTimer = null
    }

    fun toggleMute() {
        val isMutedValue = isMuted.value
        if (isMutedValue != null) {
            isMuted.value = !isMutedValue
            adPlayer.setMuted(!isMutedValue)
        }
    }

    fun getProductMeta(): State<ProductMeta> =
        _productMeta

    /**
     * JvmName avoids a JVM signature clash with getProductMeta, which would otherwise share the
     * getter's name; both return the same state.
     */
    val productMeta: State<ProductMeta>
        @JvmName("productMetaState") get() = _productMeta

    /**
     * Returns early when communication was never assigned, so an unused view model does not touch
     * the other lateinit fields.
     */
    override fun onCleared() {
        super.onCleared()
        if (!::communication.isInitialized) {
            return
        }
        adPlayer.stop()
        monitorToken.unsubscribe()
        fullscreenBehaviour.release()
    }

    /**
     * Example: after 31000 ms of skip-enabled time, a back press shows the end screen. After 12000
     * ms, a load listener is installed instead, which later either skips or pauses with the
     * overlay shown.
     */
    fun onBackPressed(activity: Activity) {
        if (!canSkip.value
            || screenState.value == AdScreen.ENDSCREEN) {
            return
        }
        if (skipEnabledTimer.accumulatedMillis >= 30000L) {
            showEndScreen()
            if (!fullscreenBehaviour.isReady()) {
                finishActivity(activity)
            }
        } else {
            fullscreenBehaviour.setLoadListener {
                when (it) {
                    AdInterruptAction.SKIP_TO_COMPLETION -> skipAd(activity)
                    AdInterruptAction.PAUSE_AD -> {
                        pauseAd()
                        overlayShown.value = true
                    }
                    else -> Unit
                }
            }
        }
    }

    /**
     * Reports the abort to analytics and a SKIP event, and marks skipped before showEndScreen so
     * completion is not reported.
     */
    internal fun skipAd(activity: Activity) {
        val ad = communication.ad
        val repository = communication.repository
        repository.analytics.trackEventWithData(
            AnalyticEventMeta(
                name = "show_aborted",
                payload = mapOf("reason" to ShowError.Type.SKIPPED.nameBeautified),
            ),
            ad,
        )
        repository.config.show(AdEventType.SKIP, ad, null, null)
        skipped = true
        showEndScreen()
        if (!fullscreenBehaviour.isReady()) {
            finishActivity(activity)
        }
    }

    internal fun finishActivity(activity: Activity) {
        // Set before finish so other code can tell that the screen is closing on purpose.
        finished = true
        activity.finish()
    }

    /**
     * Online, it starts a debounce and cancels the automatic appsheet countdown. Offline, it
     * raises finishRequested, which blocks resumeAd, and pauses.
     */
    override fun onGesture(activity: Activity, action: GestureType) {
        if (isDebouncing.value) return

        val screen = screenState.value
        logger.debug("onGesture - adId = $adId, screen = $screen")
        val placement = when (screen) {
            AdScreen.PLAYBACK -> ClickSource.OVERLAY
            AdScreen.ENDSCREEN -> ClickSource.ENDSCREEN
        }

        fullscreenBehaviour.show(activity, action, placement, PermissionCallback(this, activity))

        if (isInteractive.value) {
            startDebounce()
            cancelEndTimer()
        } else {
            finishRequested.value = true
            pauseAd()
        }
    }

    override fun onStart() {
        if (isEnded.value) {
            return
        }
        skipEnabledTimer.start()
        // Setting false and then toggling leaves isMuted true and mutes the player through
        // toggleMute.
        if (communication.configProvider.getConfig()?.playbackMuteByDefaultEnabled == true) {
            isMuted.value = false
            toggleMute()
        }
    }

    override fun onScroll(current: Float, duration: Float) {
        if (isEnded.value) {
            return
        }
        // The stored duration is replaced only by a smaller reported value.
        if (duration < this.duration.value) {
            this.duration.value = duration
        }
        playbackProgress.value = current
        // Playback ratio rounded to two decimal places
        var scale = 1.0
        repeat(2) { scale *= 10 }
        // Example: current 7.49 with duration 30 gives 0.2497, which rounds to 0.25 and fires
        // FIRST_QUARTILE when quartileIndex is 1.
        val currentProgress = Math.rint((current / duration).toDouble() * scale) / scale
        val ad = communication.ad
        val repository = communication.repository
        val progress =
            when {
                // A jump from 0 to 0.6 fires only START on that call; each later call adds the
                // next milestone.
                quartileIndex == 0 &&  currentProgress > 0.0 -> {
                    quartileIndex += 1
                    VideoProgress2.START
                }
                quartileIndex == 1 && currentProgress >= 0.25 -> {
                    quartileIndex += 1
                    VideoProgress2.FIRST_QUARTILE
                }
                quartileIndex == 2 && currentProgress >= 0.5 -> {
                    quartileIndex += 1
                    VideoProgress2.MIDPOINT
                }
                quartileIndex == 3 && currentProgress >= 0.75 -> {
                    quartileIndex += 1
                    VideoProgress2.THIRD_QUARTILE
                }
                else -> null
            }
            ?: return
        logger.debug("onPlaying - ${progress.name}")
        with(repository) {
            config.show(progress.videoEvent, ad, null, null)
            // For START this yields "playback_start"; only START is sent with MEDIUM priority.
            val eventName = "playback_" + progress.trackingEvent.name.lowercase()
            analytics.trackEventWithData(
                if (progress.trackingEvent == VideoProgress.START) {
                    AnalyticEventMeta(name = eventName, priority = EventPriority.MEDIUM)
                } else {
                    AnalyticEventMeta(name = eventName)
                },
                ad,
            )
            communication.listener.onShowPlaybackEvent(
                TormeraAdEventInfo(
                    ad.advertising.id,
                    ad.objectId,
                    ad.type.name,
                    ad.advertising.createAdProvider().id,
                    ad.advertising.campaignId,
                    progress.trackingEvent.name.lowercase(),
                )
            )
            // After START, the impression timer no longer follows app state. A successful show
            // result then closes via onCloseRequested.
            if (progress == VideoProgress2.START) {
                impressionTimer?.pause()
                impressionTimer = null
                fullscreenBehaviour.setShowListener { activity, it ->
                    if (it.success) { onCloseRequested(activity) }
                }
            }
        }
    }

    /**
     * Marks the video as ended and reports completion once, because later calls return at the
     * isEnded check.
     */
    override fun onClick() {
        if (isEnded.value) {
            return
        }
        logger.debug("onFinish - adId = $adId")
        isEnded.value = true
        val repository = communication.repository
        val ad = communication.ad
        repository.analytics.trackEventWithData(
            AnalyticEventMeta.ShowEvents.showComplete(),
            ad,
        )
        repository.config.show(AdEventType.VIDEO_END, ad, null, null)
        startEndCountdown()
    }

    /**
     * Only the first error is stored and stops the player; later errors are only logged.
     */
    override fun onError(showError: ShowError) {
        logger.debug("onError - adId = $adId, ${showError.type}: ${showError.message}")
        if (errorLiveData.value != null) {
            return
        }
        errorLiveData.value = showError
        adPlayer.stop()
    }
}
