/*
 * On a successful permission result, asks the owning view model to close for the held activity.
 */
package io.tormera.sdk

import android.app.Activity

internal class PermissionCallback(
    private val owner: TormeraAdViewModel,
    private val activity: Activity
) : (PermissionResult) -> Unit {
    override fun invoke(result: PermissionResult) {
        if (result.success) {
            owner.onCloseRequested(activity)
        }
    }
}
