/*
 * Asks the activity to open the system settings screen, then sets the view model's finishRequested
 * flag to false.
 */
package io.tormera.sdk

import android.app.Activity
import android.content.Intent
import android.provider.Settings

import kotlinx.coroutines.delay

internal class SettingsOpener(
    private val activity: Activity,
    private val settingsState: TormeraAdViewModel,
) {
    suspend fun open() {
        activity.startActivity(Intent(Settings.ACTION_SETTINGS))

        // Suspends the caller, so the flag changes only 400 ms after the launch request.
        delay(400)

        settingsState.finishRequested.value = false
    }
}
