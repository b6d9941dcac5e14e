/*
 * Hosts the HTML overlay in a WebView inside Compose and connects it to the PlaybackController.
 * PlaybackOverlay remembers one WebView, and if constructing it throws, it triggers a single
 * fallback. Otherwise a DisposableEffect configures the view, installs the web client and
 * JavaScript bridge, gets the PlayerBridge from listener, opens the controller if visible and then
 * loads overlayHtml. Each layout pass calls reportSafeArea, which sends inset sizes in dp to the
 * latest onSafeAreaChange. On dispose the controller's timeout, bridge and ready flag are cleared
 * before the WebView is torn down.
 */
package io.tormera.sdk

import android.annotation.SuppressLint
import android.graphics.Color as AndroidColor
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
@Composable
internal fun PlaybackOverlay(
  controller: PlaybackController,
  overlayHtml: String,
  modifier: Modifier,
  onSafeAreaChange: (PlaybackController.SafeArea) -> Unit,
  listener: ((WebView) -> PlaybackController.PlayerBridge),
) {
  val context = LocalContext.current
  // The long-lived layout listener reads this, so it always calls the newest callback without the
  // effect being run again.
  val latestOnSafeAreaChange by rememberUpdatedState(onSafeAreaChange)
  // Constructing a WebView can throw. The null is remembered, so the fallback below runs once
  // through LaunchedEffect(Unit) rather than on every recomposition.
  val webView = remember {
    try {
      WebView(context)
    } catch (e: Exception) {
      null
    }
  }

  if (webView == null) {
    LaunchedEffect(Unit) {
      controller.fallback(PlaybackController.FallbackReason.WEBVIEW_UNAVAILABLE, "WebView unavailable")
    }
    return
  }

  DisposableEffect(webView) {
    val onGlobalLayoutListener =
      ViewTreeObserver.OnGlobalLayoutListener {
        reportSafeArea(webView, latestOnSafeAreaChange)
      }

    val jsInterfaceName = "TormeraPlaybackBridge"

    webView.apply {
      layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
      setBackgroundColor(AndroidColor.TRANSPARENT)
      isVerticalScrollBarEnabled = false
      isHorizontalScrollBarEnabled = false
      settings.apply {
        javaScriptEnabled = true
        allowFileAccess = false
        allowContentAccess = false
      }
      webViewClient = OverlayWebViewClient(controller)
      // The handler receives webView so it can post page messages back to the UI thread.
      addJavascriptInterface(PlaybackController.JsBridge(OverlayMessageHandler(webView, controller)), jsInterfaceName)
      viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener)
    }

    // The bridge is obtained and opened before the page starts loading, so it is in place before
    // the page can send its LOADER message.
    val bridge = listener(webView)

    if (controller.visible.value) {
      controller.open(bridge)
    }

    try {
      webView.loadDataWithBaseURL(null, overlayHtml, "text/html", "UTF-8", null)
    } catch (e: Exception) {
      controller.fallback(PlaybackController.FallbackReason.LOAD_ERROR, "overlay html not loaded - ${e.message}")
    }

    // Controller state is reset first, so any message already posted to the UI thread finds no
    // bridge and is dropped. destroy comes last, after the listener and interface are removed.
    onDispose {
      controller.timeoutJob?.cancel()
      controller.timeoutJob = null
      controller.bridge = null
      controller.ready = false

      webView.viewTreeObserver.removeOnGlobalLayoutListener(onGlobalLayoutListener)
      webView.removeJavascriptInterface(jsInterfaceName)
      webView.stopLoading()
      webView.destroy()
    }
  }

  AndroidView(
    factory = { webView },
    modifier = modifier.alpha(if (controller.loading.value) 1f else 0f),
  )
}

// Reports, in dp, how far the system bars and display cutout reach into the view on each side.
private fun reportSafeArea(
  view: WebView,
  callback: (PlaybackController.SafeArea) -> Unit,
) {
  // This is null while the view has no attached window. In that case nothing is reported until a
  // later layout pass.
  val insets = ViewCompat.getRootWindowInsets(view)
    ?.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())

  if (insets == null) {
    return
  }

  val location = IntArray(2)

  view.getLocationInWindow(location)

  val rootView = view.rootView
  val left = insets.left
  val top = insets.top
  val right = insets.right
  val bottom = insets.bottom
  val viewLeft = location[0]
  val viewTop = location[1]
  val viewRight = viewLeft + view.width
  val viewBottom = viewTop + view.height
  val rootWidth = rootView.width
  val rootHeight = rootView.height
  val density = view.resources.displayMetrics.density
  val safeArea =
    if (density <= 0f) {
      PlaybackController.SafeArea.EMPTY
    } else {
      // Each side is the inset minus the view's distance from that window edge, clamped at zero
      // and divided by density. For example, a top inset of 96 px, a view top of 24 px and a
      // density of 3 give (96 - 24) / 3 = 24 dp. A view starting at 120 px gives 0.
      PlaybackController.SafeArea(
        top = (top - viewTop).coerceAtLeast(0) / density,
        right = (right - (rootWidth - viewRight)).coerceAtLeast(0) / density,
        bottom = (bottom - (rootHeight - viewBottom)).coerceAtLeast(0) / density,
        left = (left - viewLeft).coerceAtLeast(0) / density,
      )
    }

  callback(safeArea)
}
