package io.tormera.sdk

abstract class BaseAdController(
    context: RewardedShowHandler,
    logger: Logger
) : AbstractShowSession(context, logger) {

    /**
     * Read once at construction; later changes to showConfig() are not picked up.
     */
    private val retryLimit = showConfig().retryLimit()
    private val skippable = showConfig().isSkippable()
    private val closeable = !showConfig().isCloseDisabled()

    // Public properties
    override fun getRetryCount(): Int = retryLimit

    override val shouldNotifyOnFill get() = skippable

    override val shouldStartListeners get() = closeable

    override fun setLoadListener(listener: (AdInterruptAction) -> Unit) {
        // The listener is called right away with SKIP_TO_COMPLETION and is never stored.
        listener(AdInterruptAction.SKIP_TO_COMPLETION)
    }

    override fun onError(error: ShowError?) {
        val adRemover = adWillRemove()
        val isDestroyed = closedOrClosing.get()
        val errorType = error?.type
        logger.log("AdController: onError: adWillRemove: $adRemover, isClosedOrClosing: $isDestroyed, error: $errorType")

        // A null error counts as a normal completion.
        if (error != null) {
            onShowError(error)
        } else {
            showListener.onShowCompleted(completionResult())
        }
    }
}
