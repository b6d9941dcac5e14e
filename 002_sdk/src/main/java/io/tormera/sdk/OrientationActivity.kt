package io.tormera.sdk

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.os.Bundle
import androidx.activity.ComponentActivity

/**
 * An abstract activity that is a subclass of [ComponentActivity].
 * This activity implements functionality for handling the orientation of the app.
 * It provides an extension function [Intent.putOrientationExtra]
 * that adds the current orientation to the intent.
 */
abstract class OrientationActivity : ComponentActivity() {

    companion object {
        private const val ORIENTATION_KEY = "pAOK"

        /**
         * Passes on the caller's current orientation. Landscape maps to sensor landscape, and
         * anything else maps to sensor portrait, so the device can still rotate 180 degrees.
         */
        fun Intent.putOrientationExtra(activity: Activity) {
            putExtra(
                ORIENTATION_KEY,
                if (activity.resources.configuration.orientation == ORIENTATION_LANDSCAPE) {
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                } else {
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                }
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses the same key as ORIENTATION_KEY. Without the extra, the activity falls back to
        // fixed portrait.
        requestedOrientation = intent.getIntExtra("pAOK", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
    }
}
