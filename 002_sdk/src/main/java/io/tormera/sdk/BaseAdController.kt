/*
 * Reads three interstitial settings from the config once and reports them through the session
 * overrides, and routes errors either to the error itself or to a completion callback.
 */
package io.tormera.sdk

internal abstract class BaseAdController(
    context: RewardedShowHandler,
    logger: Logger
) : AbstractShowSession(context, logger) {

    /**
     * Read once at construction from the interstitial settings of the config; later changes are
     * not picked up.
     */
    private val retryLimit = configProvider.getConfig()?.playbackSkipInterstitialDelay ?: 5
    private val skippable = configProvider.getConfig()?.playbackSkipInterstitialLoadingEnabled ?: false
    /**
     * This is the inverse of the autoskip setting, so it is true when the config is missing.
     */
    private val closeable = !(configProvider.getConfig()?.adCompletionAutoskipInterstitialEnabled ?: false)

    // Public properties
    override fun getRetryCount(): Int = retryLimit

    /**
     * This returns the loading-skip setting read at construction.
     */
    override fun isShowing() = skippable

    override fun isReady() = closeable

    override fun setLoadListener(listener: (AdInterruptAction) -> Unit) {
        // The listener is called at once with SKIP_TO_COMPLETION, whatever is passed in.
        listener(AdInterruptAction.SKIP_TO_COMPLETION)
    }

    override fun onError(error: ShowError?) {
        val adRemover = rewarded
        val isDestroyed = isInProgress.get()
        val errorType = error?.type
        logger.log("AdController: onError: adWillRemove: $adRemover, isClosedOrClosing: $isDestroyed, error: $errorType")

        // A null error is treated as a finished show and reported with getAdInfo.
        if (error != null) {
            error.onShowError()
        } else {
            showListener.onShowCompleted(getAdInfo())
        }
    }
}
