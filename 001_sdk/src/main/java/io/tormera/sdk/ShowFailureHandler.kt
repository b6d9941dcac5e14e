/*
 * Handles a failure thrown while showing an ad. It converts the throwable to a ShowError and
 * records a show_failed analytics event on the ad session, with the format and custom parameters.
 * It then notifies the listener from a coroutine on the main dispatcher. The event is tracked
 * synchronously on the calling thread, before the notification is scheduled.
 */
package io.tormera.sdk

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Builds the "show_failed" analytics event from a thrown [Throwable] and forwards the failure
 * to the listener on the main dispatcher.
 */
internal class ShowFailureHandler(
    private val format: AdType,
    private val context: Context,
    private val adSession: AdSession,
    private val flowSourceParams: AdFlowSource?,
    private val customParams: Map<String, Any?>,
    private val listener: ShowListener,
) {
    operator fun invoke(e: Throwable) {
        val error = e.toShowError()

        TormeraAds.logger.uLog {
            Log2.Message("show", mapOf("format" to format.toString()))
        }

        // A failed capability lookup does not stop the handler; segment_control_state is then
        // null.
        val segmentControlState = try {
            TormeraAds.getCapabilities(context).segmentControlState
        } catch (failure: Exception) {
            TormeraAds.logger.uLog {
                Log2.Message("show", mapOf("format" to format.toString()))
            }
            null
        }

        // Flow source entries are added after the fixed keys, so a flow source key named reason
        // would replace the error reason.
        val params = mapOf(
            "reason" to error.type.nameBeautified,
            "detailed_reason" to error.message,
            "segment_control_state" to segmentControlState
        ) + (flowSourceParams?.toMap() ?: emptyMap())

        adSession.trackEvent(
            AnalyticEventMeta(name = "show_failed", payload = params),
            format,
            null,
            customParams,
        )
        CoroutineScope(TormeraAds.dispatcherProvider.main).launch {
            ShowFailedNotifier(listener, error).notifyFailed()
        }
    }
}
