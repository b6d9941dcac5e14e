/*
 * A Context-to-WebView function that ignores its context and returns one held WebView.
 */
package io.tormera.sdk

import android.content.Context
import android.webkit.WebView

class WebViewProvider(private val _webView: WebView) : (Context) -> WebView {
    override fun invoke(context: Context): WebView {
        return _webView
    }
}
