/*
 * Drives the state of a full-screen ad screen. Compose states and LiveData give the UI its
 * playback, skip, mute, loading and dialog flags, and the player reports back through the
 * AdListener methods. Progress arrives in onResize, which sends quartile analytics and listener
 * events. onClose and finishAd both lead to refreshAdState, which starts the skip-availability
 * timer and rebuilds the product meta. The lateinit fields (adId, communication, adPlayer,
 * monitorToken, fullscreenBehaviour, skipEnabledTimer) must be assigned before the player or UI
 * calls in, and timers resume only while no dialog, settings or overlay flag is set.
 */
package io.tormera.sdk

import android.app.Activity
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.tormera.sdk.internal.monitor.AppStateMonitor
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

internal class AdViewModel(
    private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
) : ViewModel(), AdListener {
    private val logger = AdLogger(Const.LOG_TAG(AdViewModel::class.java))

    val isDialogOpen = mutableStateOf(value = false)
    val isSettingsOpen = mutableStateOf(value = false)
    val isOverlayShown = mutableStateOf(value = false)

    var isSkipVisible = mutableStateOf(value = false)
    var isEndscreenEnabled = mutableStateOf(value = false)
    /**
     * Null means the mute state is unknown, and toggleMute does nothing until onStart or other
     * code gives it a value.
     */
    var isMuted = mutableStateOf<Boolean?>(value = null)
    var isAdFinished = mutableStateOf(value = false)
    var isSkippable = mutableStateOf(value = false)
    var playbackState = mutableStateOf(value = LayoutMode.PLAYBACK)

    var isLoading = mutableStateOf(value = false)

    /**
     * Created by the first updateProductMeta call, so getProductMeta throws
     * UninitializedPropertyAccessException if it is read before that.
     */
    private lateinit var _productMeta: MutableState<ProductMeta>

    val errors = MutableLiveData<ShowError>()
    val finishRequest = MutableLiveData<Unit>()

    val currentTime = mutableStateOf(value = 0f)
    val duration = mutableStateOf(value = 0f)
    var progress = mutableStateOf(value = 0f)
    /**
     * Starts at 1 and only ever decreases, because onResize keeps the smallest duration it has
     * been given.
     */
    var shortestDuration = mutableStateOf(value = 1f)

    val skipHiddenFlow = MutableStateFlow(value = false)

    /**
     * Counts how many playback tracking events have been sent, from 0 up to 4. onResize advances
     * it by at most one per call.
     */
    private var quartileIndex = 0
    var hasStarted = false
    var startTime = 0L
    var isCtaEnabled = false

    /**
     * Set just before the activity is finished or the later flow is opened, so other code can tell
     * that the screen is going away on purpose.
     */
    var isClosing = false
    private var isSkipped = false
    var isInForeground = false

    lateinit var adId: String
    lateinit var communication: AdCommunication
    lateinit var adPlayer: AdPresenter

    lateinit var monitorToken: PurchaseFlowCallback
    lateinit var fullscreenBehaviour: FullscreenBehaviour

    lateinit var skipEnabledTimer: CoroutineTimer
    var startDelayTimer: CoroutineTimer? = null
    private var skipAvailableTimer: CoroutineTimer? = null

    /**
     * For any non-foreground state, the start-delay timer and the playback timers stop. In the
     * foreground, the branch taken depends on isInForeground as it stands at that moment.
     */
    suspend fun onAppStateChanged(appState: BreathState) {
        when (appState.app.type) {
            AppStateMonitor.State.StateType.FOREGROUND -> {

                if (!isInForeground) {
                    startDelayTimer?.stop()
                    pauseTimers()
                } else {
                    startDelayTimer?.start()

                    resumeTimers()

                    // The show state's skippable flag is copied, and skipHiddenFlow gets its
                    // inverse. A skippable show also clears the settings flag and tries to resume
                    // timers.
                    val isSkippableNow = appState.showState.isSkippable
                    isSkippable.value = isSkippableNow
                    skipHiddenFlow.value = !isSkippable.value

                    if (isSkippableNow) {
                        onSettingsClosed()
                    }
                }
            }

            else -> {
                startDelayTimer?.stop()
                pauseTimers()
            }
        }
    }

    private fun resumeAfterSettings(activity: Activity) {
        // A missing config counts as enabled, so by default a successful action result finishes
        // the ad and closes the screen.
        val isSettingsEnabled = communication.remoteConfig.current()?.closeOnResult() ?: true
        if (!isSettingsEnabled) {
            return
        }

        finishAd()
        closeActivity(activity = activity)
    }

    /**
     * Sets playbackState as follows: an unfinished ad is PLAYBACK, a finished ad that cannot close
     * becomes ENDSCREEN, and a finished, closable ad keeps its current mode.
     */
    private fun updateProductMeta() {
        if (!isAdFinished.value) {
            playbackState.value = LayoutMode.PLAYBACK
        } else if (!canClose()) {
            playbackState.value = LayoutMode.ENDSCREEN
        }

        val fallback = fullscreenBehaviour.fallback()
        val meta = ProductMeta(
            controller = fallback.createController(enableCta = communication.ctaEnabled),
            fallback = fallback,
        )

        // Later calls replace the value inside the existing State, so observers that already hold
        // getProductMeta's result see the update.
        if (::_productMeta.isInitialized) {
            _productMeta.value = meta
        } else {
            _productMeta = mutableStateOf(meta)
        }
    }

    /**
     * An ad that was not skipped is closable unless its creative mode is 2. A skipped ad is
     * closable once the behaviour no longer requires the screen to stay open.
     */
    private fun canClose(): Boolean {
        if (fullscreenBehaviour.shouldStayOpen()) {
            return false
        }
        if (!isSkipped) {
            return (communication.adInfo.creative.mode != 2)
        }
        return true
    }

    private fun pauseTimers() {
        adPlayer.pause()
        skipEnabledTimer.stop()
        // The skip-availability timer exists only after refreshAdState has run, which happens once
        // the ad is finished.
        if (isAdFinished.value) {
            skipAvailableTimer?.stop()
        }
    }

    private fun resumeTimers() {
        // While a dialog, settings or overlay is showing, the player and timers stay paused until
        // the flag that blocks them is cleared.
        if (isInteractionBlocked()) {
            return
        }

        adPlayer.resume()
        skipEnabledTimer.start()
        if (isAdFinished.value) {
            startSkipTimer()
        }
    }

    private fun finishAd() {
        isAdFinished.value = true
        isDialogOpen.value = false
        refreshAdState()
    }

    /**
     * The flag blocks onShow and showFullscreenCta for two seconds. The coroutine runs on its own
     * scope, so clearing the view model does not cancel it.
     */
    private fun showLoadingBriefly() {
        isLoading.value = true
        CoroutineScope(mainDispatcher).launch {
            delay(2000L)
            isLoading.value = false
        }
    }

    private fun refreshAdState() {
        startSkipTimer()
        updateProductMeta()

        if (!isSkipped) {
            fullscreenBehaviour.onAdFinished()
        }
    }

    private fun startSkipTimer() {
        // An existing timer is just restarted, so the delay chosen when it was first created stays
        // fixed even if isSkippable changes later.
        if (skipAvailableTimer != null) {
            skipAvailableTimer?.start()
            return
        }

        // Delay in seconds, taken from the remote config with per-mode defaults
        val afterMs = (if (isSkippable.value) {
            communication.remoteConfig.current()?.skippableCloseDelay() ?: 5
        } else {
            communication.remoteConfig.current()?.closeDelay() ?: 1
        }) * 1000L

        skipAvailableTimer = CoroutineTimer(
            triggerAfterMs = afterMs,
            onTrigger = { isSkipVisible.value = true },
        ).apply { start() }
    }

    private fun isInteractionBlocked(): Boolean {
        return isDialogOpen.value || isSettingsOpen.value || isOverlayShown.value
    }

    fun getProductMeta(): State<ProductMeta> {
        return _productMeta
    }

    override fun onCleared() {
        super.onCleared()

        // Teardown runs only when communication was assigned. It stops the player, calls the
        // monitor's unregister callback, and releases the behaviour.
        if (!::communication.isInitialized) {
            return
        }

        adPlayer.stop()

        monitorToken.unregister.invoke()
        fullscreenBehaviour.release()
    }

    fun toggleMute() {
        val mutedBefore = isMuted.value ?: return
        val muteAfter = !mutedBefore
        isMuted.value = muteAfter
        adPlayer.setMuted(muteAfter)
    }

    fun onBackPressed(activity: Activity) {
        // Back presses are ignored unless the endscreen is enabled and the screen is not already
        // showing it.
        if (!isEndscreenEnabled.value) {
            return
        }

        if (playbackState.value == LayoutMode.ENDSCREEN) {
            return
        }

        // Once the skip-enabled timer has counted 30 seconds, back finishes the ad directly.
        // Before that, the behaviour decides whether back means a skip or a paused confirmation
        // dialog.
        if (skipEnabledTimer.elapsedMs >= 30_000L) {
            finishAd()
            if (!fullscreenBehaviour.shouldStayOpen()) {
                closeActivity(activity = activity)
            }
            return
        }

        fullscreenBehaviour.handleRestricted { action ->
            when (action) {
                RestrictedAction.Skip -> abortSkip(activity)
                RestrictedAction.Back -> {
                    pauseTimers()
                    isDialogOpen.value = true
                }
            }
        }
    }

    private fun onSettingsClosed() {
        isSettingsOpen.value = false
        resumeTimers()
    }

    /**
     * The settings flag is cleared 400 ms after the system settings screen is launched, which lets
     * timer resumption run again.
     */
    fun openSettings(activity: Activity) {
        CoroutineScope(mainDispatcher).launch {
            activity.startActivity(Intent(android.provider.Settings.ACTION_SETTINGS))
            delay(400)
            isSettingsOpen.value = false
        }
    }

    fun abortSkip(activity: Activity) {
        communication.analytics.tracker().track(
            AnalyticsEvent(
                name = "show_aborted",
                params = mapOf(
                    "reason" to ShowError.Type.SKIPPED.getNameBeautified(),
                ),
            ),
            communication.adInfo,
        )

        // Must be set before finishAd, so that refreshAdState skips onAdFinished and canClose
        // treats the ad as closable.
        isSkipped = true

        finishAd()

        if (!fullscreenBehaviour.shouldStayOpen()) {
            closeActivity(activity = activity)
        }
    }

    fun closeActivity(activity: Activity) {
        isClosing = true
        activity.finish()
    }

    fun onCloseClick(activity: Activity) {
        logger.debug("onCloseClick - adId = $adId")

        // A skippable ad closes the activity. Otherwise the behaviour's later flow is opened with
        // the AUTO format.
        if (isSkippable.value) {
            closeActivity(activity)
        } else {
            logger.debug("onLaterClick - adId = $adId")

            isClosing = true
            fullscreenBehaviour.openLater(activity = activity, format = AdFormat.AUTO)
        }
    }

    override fun onShow(activity: Activity, action: ActionEvent) {
        if (isLoading.value) {
            return
        }

        val layoutMode = playbackState.value
        logger.debug("adId = $adId, layoutMode = $layoutMode")

        // The layout decides the format: an endscreen action is sent as ENDSCREEN and an action
        // during playback as OVERLAY.
        val adFormat = when (layoutMode) {
            LayoutMode.ENDSCREEN -> AdFormat.ENDSCREEN
            LayoutMode.PLAYBACK -> AdFormat.OVERLAY
        }

        fullscreenBehaviour.performAction(
            activity = activity,
            action = action,
            format = adFormat,
            callback = ShowResultCallback(viewModel = this, context = activity),
        )

        // A skippable ad only shows a brief loading state. Otherwise the settings flag is raised
        // and playback pauses until the flag is cleared.
        if (isSkippable.value) {
            showLoadingBriefly()
        } else {
            isSettingsOpen.value = true
            pauseTimers()
        }
    }

    fun showFullscreenCta(activity: Activity, action: ActionEvent) {
        if (!isCtaEnabled) {
            return
        }

        if (communication.adInfo.creative.mode == 2) {
            return
        }

        if (isLoading.value) {
            return
        }

        // Reads the product meta only if it has been created, so this path is safe before the
        // first updateProductMeta call.
        val productMeta = if (::_productMeta.isInitialized) getProductMeta().value else null
        val adFormat = when (playbackState.value) {
            LayoutMode.ENDSCREEN -> AdFormat.FULLSCREEN_CTA_ENDSCREEN
            LayoutMode.PLAYBACK -> AdFormat.FULLSCREEN_CTA_VIDEO
        }

        fullscreenBehaviour.performAction(
            activity = activity,
            action = action,
            format = adFormat,
            callback = ShowResultCallback(viewModel = this, context = activity),
        )

        if (isSkippable.value) {
            showLoadingBriefly()
        } else {
            isSettingsOpen.value = true
            pauseTimers()
        }
    }

    override fun onStart() {
        if (isAdFinished.value) {
            return
        }

        skipEnabledTimer.start()

        // With startMuted, isMuted is first set to false so that toggleMute, which ignores null,
        // flips it to true and mutes the player.
        val respectMuted = communication.remoteConfig.current()?.startMuted() ?: false
        if (respectMuted) {
            isMuted.value = false
            toggleMute()
        }
    }

    override fun onResize(currentTime: Float, duration: Float) {
        if (isAdFinished.value) {
            return
        }

        this.currentTime.value = currentTime
        this.duration.value = duration

        if (duration < shortestDuration.value) {
            shortestDuration.value = duration
        }
        progress.value = currentTime

        // Share of the video played, rounded to two decimals
        val progress = Math.rint((currentTime / duration).toDouble() * 100.0) / 100.0
        val data = communication.adInfo
        val client = communication.analytics

        // Each call checks only the next event in order, so a jump from 0 to 0.8 sends START on
        // that call and the later quartiles on the calls after it.
        val event: TrackingEvent? = when {
            quartileIndex == 0 && progress > 0.0 -> TrackingEvent.START
            quartileIndex == 1 && progress >= 0.25 -> TrackingEvent.FIRST_QUARTILE
            quartileIndex == 2 && progress >= 0.50 -> TrackingEvent.MIDPOINT
            quartileIndex == 3 && progress >= 0.75 -> TrackingEvent.THIRD_QUARTILE
            else -> null
        }

        if (event != null) {
            quartileIndex++

            logger.debug("onPlaying - ${event.name}")

            client.tracker().track(
                event.eventType.let {
                    // For example, START becomes "playback_start". Only START events are sent with
                    // medium priority.
                    val eventName = "playback_${it.name.lowercase()}"
                    when (it) {
                        EventType.START -> AnalyticsEvent(
                            name = eventName,
                            priority = EventPriority.MEDIUM,
                        )
                        else -> AnalyticsEvent(name = eventName)
                    }
                },
                data,
            )

            communication.listener.onShowPlaybackEvent(
                TormeraAdEventInfo(
                    data.creative.publisherId,
                    data.internalAdId,
                    data.type.name,
                    (ProductResolver.resolve(data.creative) as StoreProduct).productId,
                    data.creative.bundleId,
                    event.eventType.name.lowercase(),
                    data.creative.media.fileUrl,
                    data.creative.media.lqFileUrl,
                )
            )

            // The first START ends the start-delay timer for good and registers the handler that
            // finishes and closes the ad after a successful action.
            if (event == TrackingEvent.START) {
                startDelayTimer?.stop()
                startDelayTimer = null

                fullscreenBehaviour.setOnActionResult { activity, result ->
                    if (result.isSuccess) {
                        resumeAfterSettings(activity)
                    }
                }
            }
        }
    }

    override fun onClose() {
        // Guarding on isAdFinished makes repeated close callbacks, or one arriving after a skip,
        // send completion only once.
        if (isAdFinished.value) {
            return
        }

        logger.debug("onFinish - adId = $adId")
        isAdFinished.value = true

        val client = communication.analytics
        val data = communication.adInfo

        client.tracker().track(
            AnalyticsEvent.ShowEvents.showComplete(),
            data,
        )

        refreshAdState()

        // Asks the UI to finish through LiveData rather than closing here, because no Activity is
        // available in this callback.
        if (canClose()) {
            finishRequest.value = Unit
        }
    }

    override fun onError(showError: ShowError) {
        logger.debug("adId = $adId, type = ${showError.type}, message = ${showError.message}")

        // Only the first error is kept and stops the player. Later errors are logged and then
        // ignored.
        if (errors.value != null) {
            return
        }

        errors.value = showError
        adPlayer.stop()
    }
}
