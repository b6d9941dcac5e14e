/*
 * Base for reward ad controllers. show() runs on ioDispatcher, records the click source, and then
 * either defers the gesture while the network is down or refreshes the reward through the
 * subclass's updateReward and calls showAction on mainDispatcher. The cached reward and click
 * source are shared state. A lower click source code replaces a higher one, and
 * updateRewardClickSource rewrites the reward under the mutex.
 */
package io.tormera.sdk

import android.app.Activity
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal abstract class BaseRewardAdController(
    internal val logger: Logger,
    internal val ad: Ad,
    val configProvider: ConfigProvider,
    protected val monitor: BreathMonitor,
    internal val rewardsManager: ItemCache,
    internal val ioDispatcher: CoroutineDispatcher,
    internal val mainDispatcher: CoroutineDispatcher,
) : AdController {

    constructor(
        context: AdDependencies,
        logger: Logger
    ) : this(
        logger,
        context.ad,
        context.configProvider,
        context.monitor,
        context.rewardsManager,
        context.ioDispatcher,
        context.mainDispatcher
    )

    private val view: ViewRenderer = ad.advertising.createAdProvider()
    internal var reward: Reward? = null

    internal val mutex: Mutex = Mutex()
    internal val isInProgress: AtomicBoolean = AtomicBoolean(false)
    /**
     * Set when show() ran while rewards were disabled; pendingAction then holds that gesture.
     */
    internal val isDeferred: AtomicBoolean = AtomicBoolean(false)

    internal var pendingAction: GestureType? = null
    internal var clickSource: ClickSource? = null

    override fun getView(): ViewRenderer {
        return view
    }

    override fun show(
        activity: Activity,
        action: GestureType,
        clickSource: ClickSource,
        completion: (PermissionResult) -> Unit
    ) {
        // Returns to the caller at once; only the final showAction call is switched onto
        // mainDispatcher.
        CoroutineScope(ioDispatcher).launch {
            logger.debug("show - isRewardsEnabled = ${isRewardsEnabled()}, clickSource = $clickSource")
            // Done before the enabled check, so the click source is kept even when the show is
            // deferred.
            this@BaseRewardAdController.setClickSourceIfAllowed(clickSource)
            if (!isRewardsEnabled()) {
                // Rewards are disabled: remember the action instead of showing
                isDeferred.set(true)
                pendingAction = action
                return@launch
            }

            isInProgress.set(true)
            // Uses the default argument, so the connectivity state is read again here.
            updateReward()
            withContext(mainDispatcher) {
                showAction(activity, action, completion)
            }
        }
    }

    fun isRewardsEnabled(): Boolean {
        // Rewards count as enabled only while the monitor's current network state is connected.
        return monitor.currentState.network.isConnected
    }

    override fun release() {
        // nothing
    }

    abstract fun showAction(
        activity: Activity,
        action: GestureType,
        completion: (PermissionResult) -> Unit
    )


    abstract fun isReady(): Boolean
    abstract fun onShowFinished()

    open fun getAdInfo(): TormeraAdInfo {
        return TormeraAdInfo(
            ad.advertising.id,
            ad.objectId,
            ad.type.name,
            view.id,
            ad.advertising.campaignId
        )
    }

    abstract suspend fun updateReward(isRewardsEnabled: Boolean = isRewardsEnabled())

    suspend fun updateRewardClickSource() {
        mutex.withLock {
            reward?.let { reward ->
                logger.debug("updateOfflineRewardClickSource - clickSource = $clickSource")
                // The reward is copied with the current click source and loaded into
                // rewardsManager before the field is replaced.
                val updatedReward = reward.copy(clickSource = clickSource)
                rewardsManager.loadItem(updatedReward)
                this.reward = updatedReward
            } ?: run { reward = null }
        }
    }

    suspend fun setClickSourceIfAllowed(clickSource: ClickSource) {
        // A lower code takes precedence; 99 when no click source is set yet
        if (clickSource.code < (this.clickSource?.code ?: 99)) {
            logger.debug("setClickSourceIfAllowed - clickSource = $clickSource")
            this.clickSource = clickSource
            updateRewardClickSource()
        }
    }
}
