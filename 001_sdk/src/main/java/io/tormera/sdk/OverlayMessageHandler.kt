/*
 * Turns JSON messages from the overlay page into calls on the controller's player bridge. invoke
 * moves each message to the UI thread through webView.post. handleMessage then parses it with the
 * controller's Gson and matches its action against EventNames, dropping everything while the
 * controller is hidden or has no bridge. A LOADER message marks the controller ready once and
 * pushes the render state, and every other event is ignored until that has happened. Most button
 * events call the bridge only when a field of the current render state allows it.
 */
package io.tormera.sdk

import android.webkit.WebView

internal class OverlayMessageHandler(
  private val webView: WebView,
  private val controller: PlaybackController,
) : (String) -> Unit {
  // Messages arrive on the JavaScript bridge thread; handle them on the UI thread.
  override fun invoke(message: String) {
    webView.post {
      handleMessage(controller, message)
    }
  }

  companion object {
    fun handleMessage(
      controller: PlaybackController,
      message: String,
    ) {
      // Nothing is dispatched while the overlay is hidden or no bridge is attached. That is also
      // the case after PlaybackOverlay's onDispose clears the bridge, so messages posted late are
      // dropped here.
      if (!controller.visible.value || controller.bridge == null) {
        return
      }

      val bridge = controller.bridge

      // Malformed JSON gives null instead of throwing. The event then resolves to null, and once
      // the controller is ready the message is only logged by the last branch.
      val player = try {
        PlaybackController.gson.fromJson(message, PlaybackController.Message::class.java)
      } catch (e: Exception) {
        null
      }

      val event = EventNames.values().firstOrNull { it.eventName == player?.action }

      // For the LOADER handshake, the first message sets ready and sends the render state, and
      // later ones return at once. The page is therefore set up at most once until onDispose
      // resets ready.
      if (event == EventNames.LOADER) {
        if (controller.ready) {
          return
        }

        controller.ready = true

        controller.pushRenderState()

        return
      }

      if (!controller.ready) {
        return
      }

      when (event) {
        EventNames.CLOSE_BUTTON ->
          if (controller.state?.closeVisible == true) {
            bridge?.onReady()
          }

        EventNames.OFFLINE_DIALOG ->
          if (controller.state?.offlineDialogVisible == true) {
            bridge?.onStart()
          }

        EventNames.ACTION_BUTTON -> {
          val source = player?.source
          val state = controller.state
          // Without a source, a tap on the end screen counts as the button.
          val cta = if (source != null || state?.screen != PlaybackController.Screen.ENDSCREEN) {
            // For example, no source on the ENDSCREEN screen gives BUTTON. A source that matches
            // no ActionSource value leaves cta null, and the tap is only logged.
            PlaybackController.ActionSource.values().firstOrNull { it.value == source }
          } else {
            PlaybackController.ActionSource.BUTTON
          }

          if (cta != null) {
            bridge?.onAction(cta)
          } else {
            controller.logger.v("handle - cta ignored, unknown source = ${player?.source}")
          }
        }

        EventNames.SKIP_BUTTON ->
          if (controller.state?.skipVisible == true) {
            bridge?.onSkip()
          }

        EventNames.ENDSCREEN_CLOSE_BUTTON ->
          if (controller.state?.skipVisible == true) {
            bridge?.onClose()
          }

        EventNames.MUTE_BUTTON ->
          if (controller.state?.muted != null) {
            bridge?.onRenderComplete()
          }

        // LOADER always returns in the block above and never gets here. It is listed only so that
        // the when covers every case.
        EventNames.LOADER, null -> {
          controller.logger.v("handle - ignored message = $message")
        }
      }
    }
  }
}
