/*
 * Compose disposable-effect result that pauses the holder's WebView, if there is one, when dispose
 * is called.
 */
package io.tormera.sdk;

import android.webkit.WebView;

import androidx.compose.runtime.DisposableEffectResult;

public final class WebViewDisposer implements DisposableEffectResult {
    public final DisposableOwner holder;

    public WebViewDisposer(DisposableOwner disposableOwner) {
        this.holder = disposableOwner;
    }

    public void dispose() {
        WebView webView = this.holder.webView;
        // A null webView makes dispose a no-op. The WebView is paused here, not destroyed.
        if (webView != null) {
            this.holder.handler.getClass();
            webView.onPause();
        }
    }
}
