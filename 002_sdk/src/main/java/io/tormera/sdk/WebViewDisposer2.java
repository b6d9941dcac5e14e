/*
 * Compose disposal hook. When its WebViewLoader still holds a WebView, it sets the loader's state
 * to LOADED, stops page videos with an injected script, detaches the touch listener and pauses the
 * WebView. With no WebView it does nothing.
 */
package io.tormera.sdk;

import android.webkit.WebView;

import androidx.compose.runtime.DisposableEffectResult;

public final class WebViewDisposer2 implements DisposableEffectResult {
    public final WebViewLoader controller;

    public WebViewDisposer2(WebViewLoader webViewLoader) {
        this.controller = webViewLoader;
    }

    @Override // androidx.compose.runtime.DisposableEffectResult
    public void dispose() {
        WebView webView = this.controller.webView;
        if (webView != null) {
            this.controller.setState(AdState.LOADED);
            // Stops looping and pauses every video element on the page
            webView.loadUrl(this.controller.wrapScript("var videos = document.getElementsByTagName(\"video\");for (var i = 0; i < videos.length; i++) {   videos[i].loop = false; videos[i].pause();}"));
            webView.setOnTouchListener(null);
            webView.onPause();
        }
    }
}
