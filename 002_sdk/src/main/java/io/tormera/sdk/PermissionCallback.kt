package io.tormera.sdk

import android.app.Activity

class PermissionCallback(
    private val owner: TormeraAdViewModel,
    private val activity: Activity
) : (Result2) -> Unit {
    /**
     * Only a successful result requests closing; any other result is ignored.
     */
    override fun invoke(result: Result2) {
        if (result.success) {
            owner.onCloseRequested(activity)
        }
    }
}
