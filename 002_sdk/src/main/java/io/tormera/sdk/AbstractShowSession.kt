package io.tormera.sdk

import android.app.Activity
import io.tormera.sdk.internal.monitor.AppStateMonitor.AppState.Reason
import io.tormera.sdk.internal.monitor.AppStateMonitor.AppState.StateType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.Date

abstract class AbstractShowSession(
    behaviourContext: RewardedShowHandler, logger: Logger,
) : BaseRewardAdController(behaviourContext, logger), AdInstance {
    var rewarded: Boolean = false

    val showListener = behaviourContext.listener

    var stopObserver: Disposables.Disposable? = null

    var activity: Activity? = null

    override suspend fun updateReward(isConnected: Boolean) {
        // The reward is read and replaced under the lock, so concurrent calls cannot both create a
        // pending reward or store the same one twice.
        mutex.withLock {
            val reward = reward
            val shouldLoadItem = isInProgress.get()
            logger.d(logTag, "updateReward - reward = $reward, shouldLoadItem = $shouldLoadItem")

            // If there is no reward and the session is connected or in progress, nothing happens.
            // A reward that is neither connected nor in progress is kept for a later call.
            if (reward == null && !isConnected && !shouldLoadItem) {
                // No reward yet and nothing to track: start a pending one
                val reward = buildPendingTransaction()
                rewardsManager.loadItem(reward)
                this.reward = reward
            } else if (reward != null && (isConnected || shouldLoadItem)) {
                // Has reward and the connection allows storing it
                rewardsManager.storeReward(reward)
                // Cleared after storing so the next call does not store it again.
                this.reward = null
            }
        }
    }

     override fun show(
        activity: Activity,
        action: GestureType,
        clickSource: AdPlacement,
        completion: (ShowResult) -> Unit,
    ) {
        // With no config the list is empty, so the action event is never sent.
        val allowedActionHappenedEvents = configProvider.getConfig()?.allowedOnActionEventTypes ?: ArrayList()
        val eventType = "CLICK".lowercase()

        if (eventType in allowedActionHappenedEvents) {
            showListener.onShowAction(
            TormeraAdEventInfo(
                    ad.advertising.placementId,
                    ad.adId,
                    ad.type.name,
                    Disposables.dontOpenUrl(),
                    ad.advertising.ui,
                    eventType,
                ),
            )
        }
        this.activity = activity
        super.show(activity, action, clickSource, completion)
    }

    override fun setShowListener(completion: (Activity, ShowResult) -> Unit) {
        // This only launches the update on the IO dispatcher and returns, so onShowFinished can
        // run before the reward is updated.
        updateConnectionState(isRewardsEnabled())
        if (isRewardsEnabled()){
            onShowFinished()
        }

        stopObserver =
            monitor.subscribe {
                // Background states are ignored, as are states whose trigger is the app and whose
                // reason is the app sheet.
                if ((it.app.type != StateType.BACKGROUND) &&
                    (
                        (it.trigger != ClickTarget.APP)
                            || (it.app.reason != Reason.APP_SHEET)
                    )
                ) {
                    CoroutineScope(mainDispatcher).launch { RewardDisplayCoroutine(it, completion) }
                }
            }
    }

     override fun destroy() {
        logger.d("onCompletion", "onCompletion - isConnected = ${isRewardsEnabled()}")
        rewarded = true
    }

    override fun show(activity: Activity, clickSource: AdPlacement) {
        CoroutineScope(ioDispatcher).launch {
            logger.d(
                logTag,
                "show - rewarded = $rewarded, " +
                    "isConnected = ${isRewardsEnabled()}" +
                    ", clickSource = ${clickSource.toString()}"
                ,
            )

            setClickSourceIfAllowed(clickSource)

            // The activity is finished on the main dispatcher, after the click source is set.
            withContext(mainDispatcher) { activity.finish() }
        }
    }

    fun ShowError.onShowError() {
        // A close forced by the application is reported as completed, not failed.
        if (type == ShowError.Type.FORCE_CLOSED_BY_APPLICATION) {
            showListener.onShowCompleted(eventInfo())
        } else {
            showListener.onShowFailed(eventInfo(), this)
        }
    }
    open fun buildPendingTransaction(): Reward {
        return Reward(
            ad = ad,
            flushed = false,
            startedAt = Date().time,
            clickSource = clickSource,
            connectedOnCreation = isConnectionReady(),
        )
    }
    override fun release() {
        // Stops the monitor subscription and drops the activity reference kept by show.
        stopObserver?.dispose?.invoke()
        activity = null
    }

    fun updateConnectionState(isConnected: Boolean) {
        CoroutineScope(ioDispatcher).launch {
            updateReward(isConnected)
        }
    }
}
