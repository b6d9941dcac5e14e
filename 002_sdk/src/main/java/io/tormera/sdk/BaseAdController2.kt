/*
 * Show session that reads its config once: a skip delay (default 30) and a skip flag (default
 * false) come back through getRetryCount and isShowing, and it always reports ready. onError hands
 * a non-null error to that error's own onShowError; otherwise it reports completion.
 */
package io.tormera.sdk

internal abstract class BaseAdController2 constructor(context: RewardedShowHandler, logger: Logger):
    AbstractShowSession(context, logger) {
        /**
         * Read once at construction from the rewarded settings of the config; later config
         * changes are not seen.
         */
        private val skipDelay: Int = configProvider.getConfig()?.playbackSkipDelay ?: 30

        private val skippable: Boolean = configProvider.getConfig()?.playbackSkipRewardedLoadingEnabled ?: false

        override fun getRetryCount(): Int = skipDelay

        override fun isShowing(): Boolean = skippable

        override fun isReady(): Boolean = true

        override fun setLoadListener(action: (AdInterruptAction) -> Unit) {
            action(AdInterruptAction.PAUSE_AD)
        }

        override fun onError(error: ShowError?) {
            if (error != null) {
                error.onShowError()
                return
            }

            // The reward callback comes before completion; with no stored reward,
            // buildPendingTransaction supplies the id.
            if (this.rewarded){
                this.showListener.onUserEarnedReward(
                    getAdInfo(),
                    TormeraReward((this.reward ?: buildPendingTransaction()).id)
                )
            }
            this.showListener.onShowCompleted(getAdInfo())

        }

    }
