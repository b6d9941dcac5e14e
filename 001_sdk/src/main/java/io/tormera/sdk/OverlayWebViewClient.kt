/*
 * Keeps the overlay WebView on its loaded page and reports fatal failures to the controller. Every
 * navigation request is refused by returning true. Main-frame load errors cause a LOAD_ERROR
 * fallback, while errors for subresources are ignored. A lost render process causes a
 * RENDER_PROCESS_GONE fallback.
 */
package io.tormera.sdk

import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.RequiresApi

internal class OverlayWebViewClient(
  private val controller: PlaybackController,
) : WebViewClient() {
  override fun shouldOverrideUrlLoading(
    view: WebView?,
    request: WebResourceRequest?,
  ): Boolean = true

  @RequiresApi(23)
  override fun onReceivedError(
    view: WebView?,
    request: WebResourceRequest?,
    error: WebResourceError?,
  ) {
    super.onReceivedError(view, request, error)

    if (request?.isForMainFrame == true) {
      controller.fallback(PlaybackController.FallbackReason.LOAD_ERROR, "onReceivedError - ${error?.description} - request = ${request.url}")
    }
  }

  @RequiresApi(26)
  override fun onRenderProcessGone(
    view: WebView?,
    detail: RenderProcessGoneDetail?,
  ): Boolean {
    controller.fallback(PlaybackController.FallbackReason.RENDER_PROCESS_GONE, "render process gone - crashed = ${detail?.didCrash()}")

    // Returning true tells WebView that the loss was handled, so the app process is not killed.
    // This WebView must not be used again.
    return true
  }
}
