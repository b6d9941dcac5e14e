/*
 * Links a banner host to one activity, matched by hash code, through callbacks that fire for the
 * whole application. When that activity resumes, the host selects it, allows showing and restarts
 * rolling if it reports ready. When it pauses, showing is blocked and rolling stops if active.
 * When it is destroyed, its ad views are destroyed and dropped, its id is removed and this
 * observer unregisters itself.
 */
package io.tormera.sdk

import android.app.Activity
import android.app.Application
import android.os.Bundle

internal class ActivityLifecycleObserver(
    private val host: BannerAdRoller,
    private val activityHashCode: Int,
) : Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityResumed(activity: Activity) {
        host.logger.logDebug { "onActivityResumed: p0?.hashCode() = ${activity.hashCode()} selected activityhash = $activityHashCode" }
        // Callbacks arrive for every activity of the application, so only a matching hash changes
        // the host.
        if (activity.hashCode() == activityHashCode) {
            host.selectedAdId = activityHashCode
            host.canShow = true
            if(BannerAdRoller.isReady(host)) {
                host.hasView = false
                host.startRolling()
            }
        }
    }

    override fun onActivityPaused(activity: Activity) {
        host.logger.logDebug { "onActivityPaused: p0?.hashCode() = ${activity.hashCode()} selected activityhash = $activityHashCode" }
        if (activity.hashCode() == activityHashCode) {
            host.canShow = false
            if (host.rollingActive.get()) {
                host.hasView = true
                host.stopRolling()
            }
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        host.logger.logDebug { "onActivityDestroyed: p0?.hashCode() = ${activity.hashCode()} selected activityhash = $activityHashCode" }
        if (activity.hashCode() == activityHashCode) {
            // Views of other activities are kept, and views of this one are destroyed as they are
            // filtered out.
            host.adViews = host.adViews.filter { adView ->
                adView.run {
                    if (activityHash == activityHashCode) {
                        view.destroy()
                        return@filter false
                    }
                }
                return@filter true
            }
            host.adIds.remove(activityHashCode)
            // After this, no further callbacks reach this observer.
            activity.application.unregisterActivityLifecycleCallbacks(this)
        }
    }
}
