package io.tormera.sdk

import android.app.Activity
import androidx.compose.runtime.Composable

/**
 * getContent is composable and returns the content for the given mute state. (A Kotlin
 * interface: Java cannot declare a composable member that Kotlin overrides.)
 */
interface AdOverlay {
    @Composable
    fun getContent(muted: Boolean): @Composable () -> Unit

    fun show(listener: InteractionListener, activity: Activity)

    fun resume()

    fun setMuted(muted: Boolean)

    fun stop()

    fun pause()
}
