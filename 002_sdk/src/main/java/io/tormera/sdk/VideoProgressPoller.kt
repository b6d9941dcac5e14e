/*
 * While the player is neither completed nor released, polls the playback position about 33 times
 * per second. Each position is sent with the duration to the listener on the main dispatcher. A
 * position far past the end is treated as completion.
 */
package io.tormera.sdk

import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.time.Duration.Companion.seconds

internal class VideoProgressPoller(private val controller: MediaPlayerWrapper) {
  suspend fun poll() {
    if (controller.completed.get()) {
      controller.logger.debug { "Player isn't ready" }
      return
    }

    // If the duration is null or reading it throws, the code uses 1.0f, so later progress math
    // never divides by zero.
    val videoDuration = try {
      controller.mediaPlayer?.duration?.toFloat()
    } catch (e: Exception) {
      null
    } ?: 1.0f

    while (!controller.completed.get() && !controller.released) {
      delay(1.seconds / 33) // Roughly, poll 30-33 times per second

      val isPlaying = try {
        controller.mediaPlayer?.isPlaying
      } catch (e: Exception) {
        false
      }

      // While the player is paused or its state can't be read, the loop keeps waiting without
      // reporting progress.
      if (isPlaying != true) continue

      val position = try {
        controller.mediaPlayer?.currentPosition?.toFloat()
      } catch (e: Exception) {
        null
      } ?: 1.0f

      // For example, with a duration of 10000, a position of 10301 triggers completion and stops
      // polling.
      when {
        // We somehow got a glitch and videoProgress is way different than upper bound
        position - videoDuration > 300.0f -> {
          controller.handleCompletion()
          break
        }

        else -> Unit
      }

      // The listener is always called on the main dispatcher, not the poller's own context.
      withContext(controller.mainDispatcher) {
        controller.listener?.onScroll(position, videoDuration)
      }
    }
  }
}
