package io.tormera.sdk

import android.app.Activity
import android.media.MediaPlayer
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.io.FileNotFoundException
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * The video player: it prepares and starts on the first surface, reports start, progress and the
 * end of playback (once) on the main thread, and reports a missing file as an error. A destroyed
 * surface is unbound before its callback returns.
 */
@RunWith(RobolectricTestRunner::class)
class MediaPlayerWrapperTest {
    private class Listener : InteractionListener {
        val heard = CopyOnWriteArrayList<String>()
        override fun onClick() { heard += "end" }
        override fun onError(showError: ShowError) { heard += "error ${showError.type}" }
        override fun onGesture(activity: Activity, gestureType: GestureType) { heard += "gesture" }
        override fun onScroll(f: Float, f2: Float) { heard += "progress $f/$f2" }
        override fun onStart() { heard += "start" }
    }

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val listener = Listener()

    private fun player(path: String) = MediaPlayerWrapper(path, TaggedLogger("test"), Dispatchers.Main)

    @Test
    fun playsOnItsSurfaceAndReportsStartProgressAndTheEndOnce() {
        val path = "/ads/video.mp4"
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(2_000, 0))
        val player = player(path)
        player.show(listener, activity)

        // The SurfaceView that the player's content creates gets its surface.
        val view: SurfaceView = SurfaceViewFactory(activity, player).invoke(activity)
        val holder = shadowOf(view).fakeSurfaceHolder
        holder.callbacks.forEach { it.surfaceCreated(holder) }

        awaitMainFor { "start" in listener.heard }
        awaitMainFor { listener.heard.any { it.startsWith("progress") } }
        awaitMainFor { "end" in listener.heard }
        assertEquals("progress 2000.0/2000.0", listener.heard[listener.heard.indexOf("end") - 1])

        // Resuming after the end parks the player at its end: nothing is reported again.
        player.resume()
        val end = System.currentTimeMillis() + 500
        awaitMainFor { System.currentTimeMillis() >= end }
        assertEquals(1, listener.heard.count { it == "end" })
        assertTrue(listener.heard.none { it.startsWith("error") })
    }

    @Test
    fun aMissingFileIsReportedAsAnError() {
        val path = "/ads/missing.mp4"
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), FileNotFoundException(path))
        player(path).show(listener, activity)
        awaitMainFor { listener.heard.isNotEmpty() }
        assertEquals(listOf("error MEDIA_FILE_NOT_FOUND"), listener.heard)
    }

    @Test
    fun aDestroyedSurfaceIsUnboundBeforeItsCallbackReturns() {
        val player = player("/ads/video.mp4")
        val displays = CopyOnWriteArrayList<SurfaceHolder?>()
        player.mediaPlayer = object : MediaPlayer() {
            override fun setDisplay(sh: SurfaceHolder?) { displays += sh }
        }
        val view: SurfaceView = SurfaceViewFactory(activity, player).invoke(activity)
        val holder = shadowOf(view).fakeSurfaceHolder

        // The player's thread is busy for a moment when the surface goes away.
        CoroutineScope(player.dispatcher).launch { Thread.sleep(200) }
        holder.callbacks.forEach { it.surfaceDestroyed(holder) }
        assertEquals(listOf<SurfaceHolder?>(null), displays)
    }
}
