/*
 * Compose disposal hook that pauses the player's WebView when the effect leaves composition.
 */
package io.tormera.sdk;

import android.webkit.WebView;

import androidx.compose.runtime.DisposableEffectResult;

public final class WebViewDisposer implements DisposableEffectResult {
   public final WebViewPlayer holder;

   public WebViewDisposer(WebViewPlayer holder) {
      this.holder = holder;
   }

   public void dispose() {
      WebViewPlayer player = this.holder;
      WebView webView = player.webView;
      // With no WebView yet, dispose does nothing; otherwise it pauses the view rather than
      // destroying it.
      if (webView != null) {
         webView.onPause();
      }

   }
}
