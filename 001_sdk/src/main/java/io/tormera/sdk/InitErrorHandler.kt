/*
 * Handles an initialization failure as a plain `(Throwable) -> Unit` callback. It first logs a
 * capped, single-line form of the stack trace. It then records one "initialize_failed" analytics
 * event at HIGHEST priority, taking the reason from the throwable's type. Last, it hands the
 * throwable and listener to `InitErrorNotifier` on a new main-thread coroutine. The analytics
 * event is queued before the listener can be told.
 */
package io.tormera.sdk

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class InitErrorHandler(private val adSession: AdSession, private val listener: InitializationListener) :
    Function1<Throwable, Unit> {
    override fun invoke(throwable: Throwable) {
        // Each stack-trace line goes through `StringTrimmer`, and the results are joined with ";"
        // so the whole trace fits on one log line.
        var exception =
            throwable.stackTraceToString().lines()
                .joinToString(";", transform = StringTrimmer)
        // Caps the text at 500 characters. A 1,200-character trace keeps its first 500, while a
        // 300-character one is unchanged because `min` then picks its own length.
        exception = exception.substring(0, Math.min(500, exception.length))
        Log.d("AdsSdk", "e$exception")
        // Both SDK types report their own `type.key`. Any other throwable is first converted with
        // `toInitError` and reports `nameBeautified` instead.
        if (throwable is SdkException) {
            adSession.trackEvent(
                AnalyticsEvent(
                    "initialize_failed",
                    mapOf("reason" to throwable.type.key, "detailed_reason" to throwable.message),
                    priority = EventPriority.HIGHEST
                )
            )
        } else if (throwable is SdkError) {
            adSession.trackEvent(
                AnalyticsEvent(
                    "initialize_failed",
                    mapOf("reason" to throwable.type.key, "detailed_reason" to throwable.message),
                    priority = EventPriority.HIGHEST
                )
            )
        } else {
            val error = throwable.toInitError()
            adSession.trackEvent(
                AnalyticsEvent(
                    "initialize_failed",
                    mapOf("reason" to error.type.nameBeautified, "detailed_reason" to error.message),
                    priority = EventPriority.HIGHEST
                )
            )
        }
        // Each failure gets a new scope, and nothing here waits for the coroutine to finish.
        CoroutineScope(Dispatchers.Main).launch(block = InitErrorNotifier(throwable, listener))
    }
}
