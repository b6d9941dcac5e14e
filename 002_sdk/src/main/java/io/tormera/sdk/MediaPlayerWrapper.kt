/*
 * Plays one video from a URL in an Android MediaPlayer for an AdOverlay and reports errors,
 * progress and completion to an InteractionListener. show stores the listener and queues prepare
 * on a private single-thread dispatcher. getContent supplies a SurfaceView whose surface callbacks
 * and layout polling bind the display through setSurface. pause, resume, setMuted, stop and the
 * completion handling also queue their work on that thread, so those state changes run one after
 * another, while listener calls are switched to mainDispatcher. stop releases the player and
 * closes the dispatcher, and its released flag makes later pause, resume, mute, seek and surface
 * calls return early.
 */
package io.tormera.sdk

import android.app.Activity
import android.media.MediaPlayer
import android.os.Build
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import java.io.FileNotFoundException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * url is passed to setDataSource unchanged; if that call fails, the failure is reported as
 * MEDIA_FILE_NOT_FOUND or MEDIA_PLAYER_ERROR and mediaPlayer stays null.
 */
internal class MediaPlayerWrapper (
    private val url: String,
    internal val logger: Logger,
    internal val mainDispatcher: CoroutineDispatcher,
): AdOverlay {

    /**
     * This is null before prepare and after stop(); every use checks for null first.
     */
    internal var mediaPlayer: MediaPlayer? = null

    /**
     * Dedicated single thread for ALL MediaPlayer state transitions.
     * 
     * All MediaPlayer operations (prepare, start, pause, seekTo, release) are dispatched onto this thread.
     * The dispatcher is created lazily on first use.
     */
    private val playerDispatcher: ExecutorCoroutineDispatcher by lazy {
        SingleThreadDispatcherFactory.createSingleThreadDispatcher("AcmeVideo")
    }

    /** The player thread's dispatcher, as the helper jobs name it. */
    internal val dispatcher: ExecutorCoroutineDispatcher get() = playerDispatcher

    /**
     * Set by show and cleared by stop. Every callback to it is made on mainDispatcher, and while
     * it is null the events are dropped.
     */
    internal var listener: InteractionListener? = null
    /**
     * Once prepare sets it, a second prepare call returns early instead of creating another
     * MediaPlayer.
     */
    internal var preparing = false
    internal var started = false
    internal var prepared = false
    internal var ready = false
    internal var playing = false
    /**
     * getAndSet in handleCompletion lets only the first completion reach the listener; pause and
     * resume read it to refuse playback changes after the end.
     */
    internal var completed = AtomicBoolean(false)
    /**
     * Set once by stop; the checks on it turn later queued work into early returns.
     */
    internal var released = false
    /**
     * At most one progress poller runs. pause and handleCompletion cancel it and null it so
     * scheduleProgress can start a new one, while stop only cancels it.
     */
    private var progressJob: Job? = null

    /**
     * Suspends the calling coroutine until the listener has received the error on mainDispatcher.
     */
    private suspend fun errorAsync(error: ShowError) = withContext(mainDispatcher) {
        listener?.onError(error)
    }

    /**
     * Keeps the player's display bound to one SurfaceView: surface create and destroy events bind
     * or unbind it, and each layout change starts a polling loop that rebinds when the view's
     * holder changes.
     */
    inner class VideoLayoutCoroutine(private val videoView: SurfaceView) {
        private var holder: SurfaceHolder? = videoView.holder
        private var resetSurfaceJob: Job? = null

        init {
            videoView.holder.addCallback(object : SurfaceHolder.Callback {
                override fun surfaceCreated(holder: SurfaceHolder) {
                    setSurface(videoView, holder)
                }
                // Size changes need no rebinding here; layout changes are handled by the listener
                // registered below.
                override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
                override fun surfaceDestroyed(holder: SurfaceHolder) {
                    setSurface(videoView, null)
                }
            })

            videoView.addOnLayoutChangeListener { view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
                onLayoutChange(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
            }
        }

        private fun onLayoutChange(
            view: android.view.View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            schedulePlug()
        }

        /**
         * Starts at most one polling coroutine; a layout change while one is running is only
         * traced. With per = 1000 / 15 = 66 ms (integer division), the loop runs about 15 times a
         * second until the view is hidden or its width is zero, then clears the job so the next
         * layout change can start it again.
         */
        private fun schedulePlug() {
            if (resetSurfaceJob != null) {
                logger.trace(MediaPlayerWrapper::class)
            } else {
                val per = 1000L / 15
                resetSurfaceJob = CoroutineScope(playerDispatcher).launch {
                    while (videoView.isShown && videoView.width > 0) {
                        plug()
                        delay(per)
                    }
                    resetSurfaceJob = null
                }
            }
        }

        /**
         * Does nothing until the player reports a nonzero video width. After that it rebinds only
         * when the view's holder is a different object from the one last bound, and the identity
         * check keeps the same holder from being bound again every tick.
         */
        private suspend fun plug() {
            val videoWidth = mediaPlayer?.videoWidth
            if (null != videoWidth && videoWidth != 0) {
                val newHolder = videoView.holder
                if (holder === newHolder) {
                    return
                }
                holder = newHolder
                setSurface(videoView, newHolder)
            }

            logger.trace(MediaPlayerWrapper::class)
        }
    }

    /**
     * The helper is built on the player thread and stays reachable through the surface callback
     * and layout listener it registers on videoView.
     */
    internal fun attachSurface(videoView: SurfaceView) {
        CoroutineScope(playerDispatcher).launch {
            VideoLayoutCoroutine(videoView)
        }
    }

    /**
     * A null holder unbinds the display. The binding runs on the player thread after the released
     * check. With a non-null holder the caller returns at once, and the redraw is posted back to
     * the view's own thread.
     */
    internal fun setSurface(videoView: SurfaceView, holder: android.view.SurfaceHolder?) {
        val binding = CoroutineScope(playerDispatcher).launch {
            if (released) return@launch
            logger.trace(MediaPlayerWrapper::class)
            // Binds the display; the first surface also prepares and starts the player.
            SurfaceDisplayBinder(this@MediaPlayerWrapper, holder, videoView).bind()
            if (null != holder) {
                // Invalidate video view to trigger re-draw
                videoView.post {
                    // The view may have left its window by the time the posted action runs.
                    if (videoView.isAttachedToWindow()) videoView.invalidate()
                }
            }
        }
        // A destroyed surface is unbound before its callback returns, so the player no longer
        // draws into it.
        if (holder == null) runBlocking { binding.join() }
    }

    /**
     * This only launches work, so the caller does not wait for it. A running poller or a released
     * wrapper makes the call a no-op.
     */
    internal fun scheduleProgress(){
        if (null != progressJob) {
            logger.trace(MediaPlayerWrapper::class)
        } else if (released) {
            return
        } else {
            progressJob = CoroutineScope(playerDispatcher).launch {
                // Reports position and duration, both in milliseconds, on the main dispatcher
                // until completion or release.
                VideoProgressPoller(this@MediaPlayerWrapper).poll()
            }
        }
    }

    /**
     * Creates the MediaPlayer and sets its source and listeners, but does not prepare it.
     * mediaPlayer is assigned only after all of that succeeds, so a failed setDataSource releases
     * the local instance and leaves mediaPlayer null.
     */
    suspend fun prepare() {
        logger.trace(MediaPlayerWrapper::class)
        if (preparing) {
            logger.trace(MediaPlayerWrapper::class)
            return
        }
        if (prepared) {
            logger.trace(MediaPlayerWrapper::class)
            return
        }
        preparing = true
        val mp = MediaPlayer()
        try {
            mp.setDataSource(url)
        } catch (e: FileNotFoundException) {
            mp.release()
            errorAsync(ShowError(ShowError.Type.MEDIA_FILE_NOT_FOUND))
            return
        } catch (e: Exception) {
            mp.release()
            errorAsync(ShowError(ShowError.Type.MEDIA_PLAYER_ERROR, e.message))
            return
        }

        // The listener removes itself so the same player delivers no second completion;
        // handleCompletion also guards with completed.
        mp.setOnCompletionListener {
            logger.trace(MediaPlayerWrapper::class)
            mediaPlayer?.setOnCompletionListener(null)
            handleCompletion()
        }

        // Returning false tells MediaPlayer the error was not handled, so it then calls the
        // completion listener. An error is therefore reported both through onError and, via
        // handleCompletion, as the end of playback.
        mp.setOnErrorListener { _, what, extra ->
            logger.trace(MediaPlayerWrapper::class)
            CoroutineScope(mainDispatcher).launch {
                listener?.onError(ShowError(ShowError.Type.MEDIA_PLAYER_ERROR, "General error: $what <> $extra"))
            }
            false
        }

        mediaPlayer = mp
    }

    /**
     * activity is not used. The listener is stored before prepare is queued, so setup errors reach
     * it.
     */
    override fun show(playerListener: InteractionListener, activity: Activity) {
        listener = playerListener
        CoroutineScope(playerDispatcher).launch {
            prepare()
        }
    }

    /**
     * Takes effect once per wrapper: the first call stops progress polling and reports the end as
     * onScroll(duration, duration) followed by onClick. For a 30000 ms video the listener gets
     * onScroll(30000f, 30000f); with no player the 1.0f fallback gives onScroll(1f, 1f).
     */
    internal fun handleCompletion() {
        CoroutineScope(playerDispatcher).launch {
            logger.trace(MediaPlayerWrapper::class)
            val doubleComplete = completed.getAndSet(true)
            if (doubleComplete) {
                logger.warn(MediaPlayerWrapper::class)
                return@launch
            } else {
                progressJob?.cancel()
                progressJob = null
            }
            val duration = mediaPlayer?.duration?.toFloat() ?: run {
                logger.warn(MediaPlayerWrapper::class)
                1.0f
            }
            withContext(mainDispatcher) {
                listener?.let {
                    it.onScroll(duration, duration)
                    it.onClick()
                }
            }
        }
    }

    /**
     * playing is cleared before the pause call, so a pause that throws still leaves the wrapper
     * marked paused. The progress poller is cancelled in either case.
     */
    override fun pause() {
        CoroutineScope(playerDispatcher).launch {
            logger.trace(MediaPlayerWrapper::class)
            // playing is set true once playback starts (PlayerStarter, resume), so this runs only
            // after that and before completion or release.
            if (!ready || completed.get() || !playing || released) {
                // Not ready, completed, not playing or released
                logger.warn(MediaPlayerWrapper::class)
                return@launch
            }
            playing = false
            try {
                val mp = mediaPlayer
                if (mp == null) {
                    logger.warn(MediaPlayerWrapper::class)
                } else {
                    mp.pause()
                }
            } catch (e: Exception) {
                logger.error(MediaPlayerWrapper::class)
                errorAsync(ShowError(ShowError.Type.MEDIA_PLAYER_ERROR, "Pause error: ${e.message}"))
            }
            progressJob?.cancel()
            progressJob = null
        }
    }

    /**
     * Restarts playback from the current position. On API 26+, seeking there first with
     * SEEK_CLOSEST puts the start on the exact frame. After completion it seeks to the end instead
     * of restarting.
     */
    override fun resume() {
        CoroutineScope(playerDispatcher).launch {
            logger.trace(MediaPlayerWrapper::class)
            if (ready && !completed.get() && !playing && !released) {
                playing = true
                val player = mediaPlayer
                if (player == null) {
                    logger.warn(MediaPlayerWrapper::class)
                    return@launch
                }
                seekTo(player.currentPosition)
                try {
                    player.start()
                } catch (e: Exception) {
                    logger.error(MediaPlayerWrapper::class)
                    errorAsync(ShowError(ShowError.Type.MEDIA_PLAYER_ERROR, "Resume error: ${e.message}"))
                }
                // A new poller is started even if start threw.
                scheduleProgress()
            } else if (completed.get()) {
                logger.trace(MediaPlayerWrapper::class)
                seekToEnd()
            } else {
                logger.warn(MediaPlayerWrapper::class)
            }
        }
    }

    /**
     * muted is not read here. LocalContext is read during this composable call, not inside the
     * returned lambda, and the SurfaceView comes from SurfaceViewFactory built with this wrapper.
     */
    @Composable
    override fun getContent(muted: Boolean): @Composable () -> Unit {
        val context = LocalContext.current
        return (@Composable {
            Box(Modifier.fillMaxSize()) {
                AndroidView(
                    factory = SurfaceViewFactory(context, this@MediaPlayerWrapper),
                    modifier = Modifier.align(Alignment.Center)
                )
            }
        })
    }

    override fun setMuted(muted: Boolean) {
        CoroutineScope(playerDispatcher).launch {
            if (released) return@launch
            logger.trace(MediaPlayerWrapper::class)
            // Both channels get full or zero volume; no level in between is used.
            val volume = if (muted) 0f else 1f
            try {
                // The inline also returns from the launch when there is no player; the elvis
                // return only gives mp a non-null type.
                val mp = mediaPlayer.also {
                    if (it == null) {
                        logger.warn(MediaPlayerWrapper::class)
                        return@launch
                    }
                } ?: return@launch
                mp.setVolume(volume, volume)
            } catch (e: Exception) {
                logger.error(MediaPlayerWrapper::class)
                errorAsync(ShowError(ShowError.Type.MEDIA_PLAYER_ERROR, "Mute error: ${e.message}"))
            }
        }
    }

    /**
     * Repeated calls do nothing because of released. The display and callbacks are removed before
     * release, so no completion, prepared or error callback fires on a released player. The
     * dispatcher is closed last, from its own thread, after the rest of the cleanup.
     */
    override fun stop() {
        CoroutineScope(playerDispatcher).launch {
            if (released) return@launch
            released = true
            logger.trace(MediaPlayerWrapper::class)
            val mp = mediaPlayer
            if (mp == null) {
                logger.warn(MediaPlayerWrapper::class)
            } else {
                try {
                    mp.setDisplay(null)
                    mp.setOnCompletionListener(null)
                    mp.setOnPreparedListener(null)
                    mp.setOnErrorListener(null)
                    mp.release()
                } catch (e: Exception) {
                    logger.error(MediaPlayerWrapper::class)
                }
            }
            mediaPlayer = null
            listener = null
            progressJob?.cancel()
            playerDispatcher.close()
        }
    }

    /**
     * On API 26+, SEEK_PREVIOUS_SYNC moves to the sync frame at or before the duration; older
     * versions use the plain millisecond seekTo.
     */
    private suspend fun seekToEnd() {
        if (released) return
        logger.trace(MediaPlayerWrapper::class)
        val mp = mediaPlayer.also {
            if (it == null) {
                logger.warn(MediaPlayerWrapper::class)
                return
            }
        } ?: return
        val duration = mp.duration
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mp.seekTo(duration.toLong(), MediaPlayer.SEEK_PREVIOUS_SYNC)
            } else {
                mp.seekTo(duration)
            }
        } catch (e: Exception) {
            logger.error(MediaPlayerWrapper::class)
            errorAsync(ShowError(ShowError.Type.MEDIA_PLAYER_ERROR, "Seek to end error: ${e.message}"))
        }
    }

    /**
     * position is in milliseconds. On API 26+, SEEK_CLOSEST seeks to the nearest frame rather than
     * only to a sync frame. Failures are sent to the listener instead of being thrown.
     */
    internal suspend fun seekTo(position: Int) {
        if (released) return
        logger.trace(MediaPlayerWrapper::class)
        val mp = mediaPlayer.also {
            if (it == null) {
                logger.warn(MediaPlayerWrapper::class)
                return
            }
        } ?: return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mp.seekTo(position.toLong(), MediaPlayer.SEEK_CLOSEST)
            } else {
                mp.seekTo(position)
            }
        } catch (e: Exception) {
            logger.error(MediaPlayerWrapper::class)
            errorAsync(ShowError(ShowError.Type.MEDIA_PLAYER_ERROR, "Seek to position error: ${e.message}"))
        }
    }

    companion object {
        /** Starts the progress reports of [player]; PlayerStarter calls it once playback starts. */
        fun scheduleProgress(player: MediaPlayerWrapper) = player.scheduleProgress()
    }
}
