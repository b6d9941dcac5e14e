/*
 * Builds a factory that ignores its Context and always returns the given WebView.
 */
package io.tormera.sdk

import android.content.Context
import android.webkit.WebView

internal fun WebViewProvider(
    webView: WebView,
): (Context) -> WebView =
    { webView }
