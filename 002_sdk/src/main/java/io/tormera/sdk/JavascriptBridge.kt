package io.tormera.sdk

import android.annotation.SuppressLint
import android.webkit.JavascriptInterface
import android.webkit.WebView

@SuppressLint("SetJavaScriptEnabled")
internal class JavascriptBridge(
    private val logger: Logger,
    private val listener: EventListener,
    webView: WebView
) {
    init {
        webView.settings.javaScriptEnabled = true
        // Every public @JavascriptInterface method becomes callable from page scripts as
        // TormeraSDKBridge.
        webView.addJavascriptInterface(this, "TormeraSDKBridge")
    }

    /**
     * Called only from JavaScript, so Kotlin sees no callers.
     */
    @Suppress("unused")
    @JavascriptInterface
    fun postMessage(message: String) {
        // A message that fails to parse, or a listener that throws, is printed and dropped.
        // Nothing is returned to the page.
        try {
            logger.log("message = $message")
            val eventType = ComponentProvider.gson
                .fromJson(message, WebviewEvent::class.java)
            listener.onEvent(eventType)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

/** The html creative's JS bridge, as WebViewPlayer names it. */
internal typealias WebViewBridge = JavascriptBridge
