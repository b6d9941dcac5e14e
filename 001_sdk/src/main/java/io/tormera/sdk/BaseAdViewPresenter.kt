/*
 * Base for banner ad presenters: subclasses build their views in initViews, and the listener
 * starts as the context's listener.
 */
package io.tormera.sdk

abstract class BaseAdViewPresenter(context: AdPresenterContext, logger: Logger) : BannerAdInstance(context, logger) {

    var listener: AdViewListener? = context.listener

    abstract fun initViews()

    // Nothing to release by default.
    override fun release() {
    }
}
