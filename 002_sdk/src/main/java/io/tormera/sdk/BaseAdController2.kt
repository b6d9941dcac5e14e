package io.tormera.sdk

abstract class BaseAdController2 constructor(context: RewardedShowHandler, logger: Logger):
    AbstractShowSession(context, logger) {
        /**
         * Read once at construction; later config changes are not seen.
         */
        override val retryCount: Int = adConfig().retryCount()

        override val isShowing: Boolean = adConfig().isShowing()

        override val isReady: Boolean = true

        override fun onInterrupt(action: (AdInterruptAction) -> Unit) {
            // Every interruption pauses the ad.
            action(AdInterruptAction.PAUSE_AD)
        }

        /**
         * An error skips the reward and completion callbacks. Otherwise an earned reward, falling
         * back to defaultReward(), is reported before onShowCompleted.
         */
        override fun onError(error: ShowError?) {
            if (error != null) {
                onShowError(error)
                return
            }

            if (this.isRewardEarned){
                this.showListener.onUserEarnedReward(
                    adInfo(),
                    TormeraReward((this.currentReward ?: defaultReward()).rewardId)
                )
            }
            this.showListener.onShowCompleted(adInfo())

        }

    }
