/*
 * Sends the stored event through the analytics of the context's session info.
 */
package io.tormera.sdk

import android.content.Context

internal class SessionEventTracker(private val event: AnalyticsEvent) : Function1<Context, Unit> {
    override fun invoke(appContext: Context) {
        SdkContainer.provider.sessionInfo(appContext).analytics.trackEvent(event)
    }
}
