package io.tormera.sdk

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

/**
 * Opens the store listing of an ad's target app: the Play Store app is asked for the package, and
 * a browser opens the web listing when no store app is installed.
 */
internal class PlayStoreActionHandler(private val logger: Logger) : ActivityActionHandler {

    override fun showAd(rewardedAdWrapper: RewardedAdWrapper, activity: Activity, callback: ActionCallback) {
        val packageName = rewardedAdWrapper.packageName
        val targets = listOf(
            "market://details?id=$packageName",
            "https://play.google.com/store/apps/details?id=$packageName",
        )
        for (target in targets) {
            try {
                logger.d("showAd - reward = ${rewardedAdWrapper.rewardId}, url = $target")
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target)))
                callback.onFinished()
                return
            } catch (e: ActivityNotFoundException) {
                logger.w("showAd - no activity for $target")
            }
        }
        callback.onError("activity_not_found")
    }
}
