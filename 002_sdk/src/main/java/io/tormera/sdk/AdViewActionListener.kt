/*
 * Lets an ad view report start, stop and its own destruction to an internal owner.
 */
package io.tormera.sdk

internal interface AdViewActionListener {
    fun onStart(): Boolean
    fun onStop()
    fun onViewDestroyed(view: TormeraAdView)
}
