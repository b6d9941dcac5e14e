/*
 * Adapts a two-argument activity callback into a one-argument result handler, reading the activity
 * from the pending action only when invoked.
 */
package io.tormera.sdk

import android.app.Activity

internal class ActivityCallbackLambda(
    val callback: (Activity, MonetizationResult) -> Unit,
    val activityHolder: ShowHandler.PendingAction,
) : (MonetizationResult) -> Unit {

    override fun invoke(monetizationResult: MonetizationResult) {
        callback(activityHolder.activity, monetizationResult)
    }
}
