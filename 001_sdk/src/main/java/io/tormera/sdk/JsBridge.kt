/*
 * Exposes this object to page JavaScript as TormeraSDKBridge, and each string posted is parsed
 * from JSON into a WebviewEvent and passed to the listener.
 */
package io.tormera.sdk

import android.annotation.SuppressLint
import android.webkit.JavascriptInterface
import android.webkit.WebView

@SuppressLint("SetJavaScriptEnabled")
internal class JsBridge(
    private val logger: Log2,
    private val listener: EventListener,
    webView: WebView,
) {

    init {
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(this, "TormeraSDKBridge")
    }

    @JavascriptInterface
    fun postMessage(message: String) {
        try {
            logger.d("message = $message")
            val webviewEvent = SdkSingletons.gson.fromJson(
                message, WebviewEvent::class.java
            )

            listener.onEvent(webviewEvent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
