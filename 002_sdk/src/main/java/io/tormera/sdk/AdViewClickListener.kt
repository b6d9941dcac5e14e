/*
 * Public callback for ad view clicks; the activity may be null.
 */
package io.tormera.sdk

import android.app.Activity

interface AdViewClickListener {
    fun onAdViewClicked(activity: Activity?, action: GestureType, clickSource: ClickSource)
}
