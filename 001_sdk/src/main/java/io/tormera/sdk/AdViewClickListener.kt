/*
 * Single callback taking a possibly null Activity, an ActionEvent and the source AdFormat.
 */
package io.tormera.sdk

import android.app.Activity

interface AdViewClickListener {
    fun onAdViewClicked(activity: Activity?, action: ActionEvent, clickSource: AdFormat)
}
