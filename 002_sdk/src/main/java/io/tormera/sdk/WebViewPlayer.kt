/*
 * Shows an HTML ad by reading a local file, named by a URI string, into a script-enabled WebView,
 * and reports progress and errors to an InteractionListener. show builds and configures the
 * WebView, and installs a client that diverts app-store detail links into tap gestures. The same
 * client serves a bundled bridge script and reports main-frame load errors. Only after the file
 * loads is the WebView stored, and getContent then hosts that same instance in Compose. The
 * webView and playerListener fields are shared by all methods: show sets them, stop clears both,
 * and pause and resume forward lifecycle calls to the WebView.
 */
package io.tormera.sdk

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Build
import android.util.AndroidRuntimeException
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.MainThread
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.viewinterop.AndroidView
import java.io.File
import java.io.IOException
import java.net.URI

/**
 * Shows an interactive ad in a [WebView] instance.
 *
 * @param url URL to an HTML file to show an ad from.
 */
internal class WebViewPlayer(
    private val url: String,
    private val logger: Logger
) : AdOverlay, EventListener {

    /**
     * Set only after the file content has been loaded into it; getContent reads it, and stop
     * destroys it and clears it.
     */
    @JvmField
    internal var webView: WebView? = null
    private var playerListener: InteractionListener? = null
    /**
     * Set when a store link is intercepted and consumed by the next pause call, so each tap is
     * reported as a click at most once.
     */
    private var openedStoreLink = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun show(playerListener: InteractionListener, activity: Activity) {
        try {
            this.playerListener = playerListener

            // Kept in a local until loading succeeds, so a failed show never leaves a half-built
            // WebView in the field.
            val webView = WebView(activity)
            webView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            webView.settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                // Lets ad media start playing without a user tap.
                mediaPlaybackRequiresUserGesture = false
            }
            webView.webViewClient = object : WebViewClient() {

                @MainThread
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    logger.d { "onPageFinished - url = $url" }
                }

                @MainThread
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    val url = request?.url?.toString()
                    logger.d { "shouldOverrideUrlLoading - url = $url" }
                    // Store links are reported to the listener as a tap and are not loaded in the
                    // WebView, since returning true cancels the navigation. The flag makes
                    // pause() later report the scroll end and the click.
                    return if (url?.contains("/play.google.com/store/apps/details") == true) {
                        openedStoreLink = true
                        this@WebViewPlayer.playerListener?.onGesture(
                            activity,
                            GestureType.TAP,
                        )
                        true
                    } else {
                        false
                    }
                }

                @MainThread
                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {
                    logger.e("onReceivedError - request = ${request?.url}, method - ${request?.method}")
                    // The error code and description getters need API level 23, so older versions
                    // log only the request.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        logger.e("onReceivedError - error - [${error?.errorCode}] ${error?.description}")
                    }
                    super.onReceivedError(view, request, error)
                    // Only a failed main document ends the show with an error; failed
                    // sub-resources are just logged.
                    if (request?.isForMainFrame == true) {
                        this@WebViewPlayer.playerListener?.onError(
                            ShowError(ShowError.Type.ERROR_WHILE_SHOWING)
                        )
                    }
                }

                override fun shouldInterceptRequest(
                    view: WebView?,
                    request: WebResourceRequest?
                ): WebResourceResponse? {
                    logger.d {
                        "shouldInterceptRequest = ${request?.url}, method = ${request?.method}"
                    }
                    // A null request becomes the string "null" here and falls through to the
                    // default handling.
                    return if (request?.url.toString().endsWith("htmljsbridge.js")) {
                        // If the context or resource cannot be reached, this yields null, and the
                        // WebView then loads the request normally.
                        view?.context?.resources?.openRawResource(R.raw.htmljsbridge)?.let {
                            WebResourceResponse(
                                "text/javascript",
                                "UTF-8",
                                it
                            )
                        }
                    } else {
                        super.shouldInterceptRequest(view, request)
                    }
                }
            }
            // The bridge is created with this player and the WebView, and no reference to it is
            // kept in this class.
            WebViewBridge(
                TaggedLogger(WebViewBridge::class.java.simpleName),
                this,
                webView
            )
            val content = try {
                // The whole file is read as text, and an IOException turns into a null content
                // that is reported below as a missing media file.
                File(URI(url)).readText()
            } catch (exception: IOException) {
                exception.printStackTrace()
                null
            }
            content?.let {
                // With a null base URL, the page gets a blank origin instead of the file's
                // location.
                webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null)
                this.webView = webView
                this.playerListener?.onStart()
                // Progress starts at 0 of 1; pause() reports 1 of 1 once a store link was
                // opened.
                this.playerListener?.onScroll(0f, 1f)
            } ?: run {
                this.playerListener?.onError(
                    ShowError(ShowError.Type.MEDIA_FILE_NOT_FOUND)
                )
                webView.destroy()
            }
        } catch (exception: AndroidRuntimeException) {
            // The failure is reported first; stop() then clears the listener and any WebView, so
            // no further callbacks are sent after this failure.
            playerListener.onError(ShowError(ShowError.Type.ERROR_WHILE_SHOWING))
            stop()
        }
    }

    override fun setMuted(muted: Boolean) {
        // Muting is not applied to web content.
    }

    @Composable
    override fun getContent(canHandleAudio: Boolean): @Composable () -> Unit {
        return {
            // The field is read on each composition, so a WebView destroyed by stop shows up here
            // as null.
            val content = webView?.let { webView ->
                Box(
                    modifier = Modifier.fillMaxSize()
                ) {
                    AndroidView(
                        factory = WebViewProvider(webView),
                        modifier = Modifier
                            .align(Alignment.Center)
                            .testTag("mraidView_TormeraAd")
                    )
                }
            } ?: run {
                // Reaching this branch means show did not succeed or stop already ran; the error
                // is raised from within composition.
                playerListener?.onError(
                    ShowError(ShowError.Type.ERROR_WHILE_SHOWING)
                )
            }
            // Leaving the composition tears the WebView down through stop().
            DisposableEffect(content) {
                onDispose { stop() }
            }
        }
    }

    /**
     * Bridge events are only logged and do not reach the listener.
     */
    override fun onEvent(event: WebviewEvent) {
        logger.d { "onEvent - event = $event" }
    }

    override fun stop() {
        // The listener is cleared first, so teardown sends no more callbacks; a second call finds
        // both fields null and does nothing.
        playerListener = null
        webView?.setOnTouchListener(null)
        webView?.stopLoading()
        webView?.onPause()
        webView?.destroy()
        webView = null
    }

    override fun resume() {
        // Does nothing after stop or after a failed show, because the field is null then.
        webView?.onResume()
    }

    /**
     * Only pauses the WebView; the full teardown happens in stop().
     */
    override fun pause() {
        // A store link opened since the last pause completes progress at 1 of 1 and then reports
        // the click, in that order.
        if (openedStoreLink) {
            openedStoreLink = false
            playerListener?.onScroll(1f, 1f)
            playerListener?.onClick()
        }
        webView?.onPause()
    }
}
