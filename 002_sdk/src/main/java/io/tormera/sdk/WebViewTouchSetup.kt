/*
 * Turns a given WebView into a view factory that reports single taps as MonetizationAction.TAP. It
 * does this by installing a touch listener that feeds every event to a gesture detector. Normal
 * WebView touch handling still runs alongside the detector.
 */
package io.tormera.sdk

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView

internal class WebViewTouchSetup(
  val context: Context,
  val webView: WebView,
  val callback: (MonetizationAction) -> Unit
) : (Context) -> WebView {
  companion object {
    /**
     * The detector's result is ignored. Whether the event is consumed depends only on the view's
     * own onTouchEvent, so scrolling and clicks inside the page keep working.
     */
    fun dispatchTouchEvent(gestureDetector: GestureDetector, view: View, event: MotionEvent): Boolean {
      gestureDetector.onTouchEvent(event)
      return view.onTouchEvent(event)
    }
  }

  /**
   * The Context argument is unused, and the same WebView instance is returned on every call.
   */
  override fun invoke(ignored: Context) = webView.apply {
    // The detector is built with the context given to this class, not the WebView's own one
    val gestureDetector = GestureDetector(this@WebViewTouchSetup.context, object : GestureDetector.SimpleOnGestureListener() {
      override fun onSingleTapUp(e: MotionEvent): Boolean {
        callback(MonetizationAction.TAP)

        return true
      }

      override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        // Returning false leaves scroll gestures unhandled by this listener.
        return false
      }
    })

    // This replaces any touch listener set on the WebView earlier.
    setOnTouchListener { view, event ->
      dispatchTouchEvent(gestureDetector, view, event)
    }
  }
}
