/*
 * Opens a web shop URL in an outside viewer during an ad and logs open, failure and close as
 * highest-priority analytics events. A compare-and-set on the guard's inFlight flag rejects a new
 * flow while one is in progress. After startActivity succeeds, an application lifecycle callback
 * waits for the same activity to resume or be destroyed, then unregisters itself and calls
 * finishWebShopPurchase. The result is false only when no activity can handle the URL.
 */
package io.tormera.sdk

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import androidx.core.net.toUri
import io.tormera.sdk.internal.monitor.AppStateMonitor

internal suspend fun openWebShop(
    manager: PurchaseFlowGuard,
    activity: Activity,
    shopUrl: String,
    logEvent: (AnalyticsEvent) -> Unit,
    productId: String,
    payment: Map<String, String>,
): Boolean {
    // If inFlight is already true, this returns true at once and skips the open and every event.
    if (!manager.inFlight.compareAndSet(false, true)) return true
    val appStateMonitor = manager.appStateMonitor()
    // The monitor's reason is set before the activity starts, so the app leaving the foreground is
    // already tagged WEB_SHOP.
    appStateMonitor.reason = AppStateMonitor.State.Reason.WEB_SHOP
    try {
        activity.startActivity(
            Intent(Intent.ACTION_VIEW, shopUrl.toUri()),
        )
    } catch (e: ActivityNotFoundException) {
        // No app can handle the VIEW intent, so the flow is finished here because no lifecycle
        // callback will be registered to do it.
        manager.logger.e("web shop open failed - " + e.message)
        manager.finishWebShopPurchase()
        logEvent(
            AnalyticsEvent(
                name = "web_shop_open_failed",
                payload = mapOf(
                    "product_id" to productId,
                    "error" to "activity_not_found",
                    "during_ad" to "true",
                ) + payment,
                priority = EventPriority.HIGHEST,
            ),
        )
        return false
    }

    // This is the base for duration_ms: an open at 1200 and a resume at 4700 log 3500.
    val startTime = manager.elapsedRealtime()
    logEvent(
        AnalyticsEvent(
            name = "web_shop_open",
            payload = mapOf(
                "product_id" to productId,
                "during_ad" to "true",
            ) + payment,
            priority = EventPriority.HIGHEST,
        ),
    )

    // The callback is registered on the Application so it sees the opening activity come back
    // after the user leaves the shop.
    activity.application.registerActivityLifecycleCallbacks(
        object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(
                created: Activity,
                bundle: Bundle?
            ) { }
            override fun onActivityStarted(started: Activity) { }

            override fun onActivityResumed(resumed: Activity) {
                // Callbacks fire for every activity in the app, and only the activity that opened
                // the shop ends the flow.
                if (resumed != activity) return
                // Unregistering first means later resumes of this activity finish nothing more and
                // log no extra close events.
                resumed.application.unregisterActivityLifecycleCallbacks(this)
                manager.finishWebShopPurchase()
                val elapsedMs = manager.elapsedRealtime() - startTime
                logEvent(
                    AnalyticsEvent(
                        name = "web_shop_close",
                        payload = mapOf(
                            "product_id" to productId,
                            "duration_ms" to elapsedMs.toString(),
                            "during_ad" to "true",
                        ) + payment,
                        priority = EventPriority.HIGHEST,
                    ),
                )
            }

            override fun onActivityPaused(paused: Activity) { }
            override fun onActivityStopped(stopped: Activity) { }
            override fun onActivitySaveInstanceState(
                saved: Activity,
                outState: Bundle
            ) { }
            // If the activity is destroyed without resuming, the flow is still finished, but no
            // close event is logged.
            override fun onActivityDestroyed(destroyed: Activity) {
                if (destroyed != activity) return
                destroyed.application.unregisterActivityLifecycleCallbacks(this)
                manager.finishWebShopPurchase()
            }
        },
    )
    // A true result means the shop was launched, not that a purchase took place.
    return true
}
