/*
 * Starts showing an ad by passing the request to the controller's service, with the listener
 * wrapped in a LoggingShowListener, then logs the show call.
 */
package io.tormera.sdk

import android.app.Activity

/**
 * Shows an ad of [format] through the ad controller, reporting callbacks via a [LoggingShowListener].
 */
internal class ShowAdCoroutine(
    private val activity: Activity,
    private val format: AdType,
    private val flowSource: AdFlowSource,
    private val map: Map<String, Any?>,
    private val listener: ShowListener
) {

    suspend operator fun invoke() {
        val listenerWrap = LoggingShowListener(listener, format)
        // Throws NullPointerException if TormeraAds.controller is still null.
        val adController = TormeraAds.controller!!
        // Null-valued entries are dropped before the map is passed on; for example {a=1, b=null}
        // becomes {a=1}.
        adController.controller.service.showAd(activity, format, listenerWrap, flowSource, map.entries.mapNotNull { (key, value) -> value?.let { key to it } }.toMap())
        TormeraAds.logger.uLog {
            Log2.Message(
                "show",
                mapOf(
                    "format" to format.toString()
                )
            )
        }
    }

}
