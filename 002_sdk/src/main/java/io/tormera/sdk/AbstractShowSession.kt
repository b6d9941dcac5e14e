/*
 * Runs one rewarded ad show session on top of BaseRewardAdController. show reports a show action
 * when the config allows the "click" event type, remembers the activity and passes the call to the
 * base class. setShowListener syncs the pending reward with the connection state and subscribes to
 * the app state monitor, which launches a RewardDisplayCoroutine on the main dispatcher.
 * updateReward, behind the shared mutex, either creates and loads a pending Reward or stores the
 * held one and clears it. release cancels the subscription made in setShowListener and drops the
 * activity.
 */
package io.tormera.sdk

import android.app.Activity
import io.tormera.sdk.internal.monitor.AppStateMonitor.State.Reason
import io.tormera.sdk.internal.monitor.AppStateMonitor.State.StateType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.Date

internal abstract class AbstractShowSession(
    behaviourContext: RewardedShowHandler, logger: Logger,
) : BaseRewardAdController(behaviourContext, logger), AdInstance {
    var rewarded: Boolean = false

    val showListener = behaviourContext.listener

    var stopObserver: Subscription? = null

    var activity: Activity? = null

    /**
     * Works as a small state machine. For example, with no reward, not connected and nothing in
     * progress, it builds a pending reward, loads it and keeps it. With a held reward and either
     * connected or in progress, it stores the reward and clears it. Every other combination leaves
     * the state unchanged. The mutex keeps concurrent calls from updateConnectionState from
     * running both branches on the same reward.
     */
    override suspend fun updateReward(isConnected: Boolean) {
        mutex.withLock {
            val reward = reward
            val shouldLoadItem = isInProgress.get()
            logger.d("updateReward - reward = $reward, shouldLoadItem = $shouldLoadItem")

            if (reward == null && !isConnected && !shouldLoadItem) {
                // No reward yet and nothing to track: start a pending one
                val reward = buildPendingTransaction()
                rewardsManager.loadItem(reward)
                this.reward = reward
            } else if (reward != null && (isConnected || shouldLoadItem)) {
                // Has reward and the connection allows storing it
                rewardsManager.storeItem(reward)
                this.reward = null
            }
        }
    }

     override fun show(
        activity: Activity,
        action: GestureType,
        clickSource: ClickSource,
        completion: (PermissionResult) -> Unit,
    ) {
        val allowedActionHappenedEvents = configProvider.getConfig()?.allowedOnActionEventTypes ?: ArrayList()
        // This always evaluates to "click". The action event is only reported when the remote
        // config lists that type, and a missing config counts as an empty list.
        val eventType = "CLICK".lowercase()

        if (eventType in allowedActionHappenedEvents) {
            showListener.onShowAction(
            TormeraAdEventInfo(
                    ad.advertising.id,
                    ad.objectId,
                    ad.type.name,
                    getView().id,
                    ad.advertising.campaignId,
                    eventType,
                ),
            )
        }
        // The activity is kept until release clears it.
        this.activity = activity
        super.show(activity, action, clickSource, completion)
    }

    override fun setShowListener(completion: (Activity, PermissionResult) -> Unit) {
        // Reads isRewardsEnabled separately here and on the next line, so the two checks can
        // differ if the value changes in between.
        updateConnectionState(isRewardsEnabled())
        if (isRewardsEnabled()){
            onShowFinished()
        }

        stopObserver =
            monitor.subscribe {
                // A display coroutine starts for every state except two cases: the app is in the
                // background, or the trigger is APP and the reason is APP_SHEET. For example, a
                // foreground state with trigger APP and reason APP_SHEET is ignored.
                if ((it.app.type != StateType.BACKGROUND) &&
                    (
                        (it.trigger != BreathTrigger.APP)
                            || (it.app.reason != Reason.APP_SHEET)
                    )
                ) {
                    CoroutineScope(mainDispatcher).launch { RewardDisplayCoroutine(it, this@AbstractShowSession, completion).run() }
                }
            }
    }

     override fun onAdCompleted() {
        logger.d("onCompletion - isConnected = ${isRewardsEnabled()}")
        rewarded = true
    }

    override fun show(activity: Activity, clickSource: ClickSource) {
        // The work runs off the main thread. Only finish is switched to the main dispatcher,
        // because Activity methods belong on the UI thread.
        CoroutineScope(ioDispatcher).launch {
            logger.d(
                "show - rewarded = $rewarded, " +
                    "isConnected = ${isRewardsEnabled()}" +
                    ", clickSource = ${clickSource.toString()}"
                ,
            )

            setClickSourceIfAllowed(clickSource)

            withContext(mainDispatcher) { activity.finish() }
        }
    }

    /**
     * A forced close by the application is reported as a completed show. Any other error type is
     * reported as a failure that carries the error.
     */
    fun ShowError.onShowError() {
        if (type == ShowError.Type.FORCE_CLOSED_BY_APPLICATION) {
            showListener.onShowCompleted(getAdInfo())
        } else {
            showListener.onShowFailed(getAdInfo(), this)
        }
    }
    /**
     * The reward is unclaimed and timestamped in epoch milliseconds. wasInstallOpportunityTracked
     * records whether rewards were enabled when the reward was built. The function is open, so
     * subclasses can change the reward.
     */
    open fun buildPendingTransaction(): Reward {
        return Reward(
            ad = ad,
            claimed = false,
            timestamp = Date().time,
            clickSource = clickSource,
            wasInstallOpportunityTracked = isRewardsEnabled(),
        )
    }
    override fun release() {
        stopObserver?.unsubscribe?.invoke()
        activity = null
    }

    fun updateConnectionState(isConnected: Boolean) {
        // Launches a fire-and-forget coroutine, so the method returns before updateReward has run.
        CoroutineScope(ioDispatcher).launch {
            updateReward(isConnected)
        }
    }
}
