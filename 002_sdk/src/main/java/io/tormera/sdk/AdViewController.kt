/*
 * Runs the banner ad show flow and keeps one pending reward per ad in step with a stored flag.
 * show runs on the IO dispatcher: it records the click source and reports Unavailable if rewards
 * are off, otherwise it marks the controller in progress, calls showAction on the main dispatcher
 * and then refreshes the reward. updateReward goes through fetchAd, which reads and writes the
 * reward and flag only under the mutex.
 */
package io.tormera.sdk

import android.app.Activity
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal abstract class AdViewController(
    context: BannerAdHandler,
    logger: Logger,
) : BaseRewardAdController(context, logger) {

    var adListener: AdViewListener? = context.listener
    val repository: FlagStore = context.bannerStorage

    override fun release() {}

    override fun show(activity: Activity, action: GestureType, clickSource: ClickSource, completion: (PermissionResult) -> Unit) {
        val instance = this

        CoroutineScope(ioDispatcher).launch {
            val canShow = instance.isRewardsEnabled()
            logger.d("show banner with clickSource: $clickSource - rewards enabled: $canShow")

            instance.setClickSourceIfAllowed(clickSource)

            if (!instance.isRewardsEnabled()) {
                instance.updateReward()
                // Nothing is shown offline, and the caller is told so.
                withContext(mainDispatcher) { completion(PermissionResult.Unavailable) }
                return@launch
            }

            // This is set before showing so that the following updateReward sees in-progress and
            // hands the held reward to rewardsManager instead of keeping it.
            instance.isInProgress.set(true)

            withContext(mainDispatcher) {
                instance.showAction(activity, action, completion)
            }

            instance.updateReward()
        }
    }

    override suspend fun updateReward(force: Boolean) {
        val instance = this

        return fetchAd(instance, force)
    }

    fun verifyState() {
        logger.d("Verifying reward state")
    }

    companion object {

        private suspend fun fetchAd(controller: AdViewController, force: Boolean) {
            // The mutex stops concurrent calls from interleaving between reading the reward, flag
            // and in-progress state and the writes that depend on them.
            controller.mutex.withLock {
                val adId = controller.ad.advertising.id
                val isFlagged = controller.repository.isFlagSet(adId)

                val isInProgress = controller.isInProgress.get()
                controller.verifyState()

                val currentReward = controller.reward

                // For example, with no reward, flag clear, not forced and not in progress, the
                // code falls through and creates a new Reward. A held reward with neither force
                // nor in-progress is kept as it is, and a set flag with no reward changes nothing.
                if (currentReward != null || isFlagged || force || isInProgress) {
                    if (currentReward == null || (!force && !isInProgress)) return@withLock

                    controller.rewardsManager.storeItem(currentReward)
                    controller.reward = null
                    controller.repository.setFlag(controller.ad.advertising.id, false)

                    return@withLock
                }

                val reward = Reward(controller.ad, false,  Date().time, controller.clickSource)
                controller.rewardsManager.loadItem(reward)
                controller.reward = reward
                controller.repository.setFlag(controller.ad.advertising.id, true)
            }
        }
    }
}
