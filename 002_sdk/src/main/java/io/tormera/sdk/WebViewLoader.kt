/*
 * Shows an ad as a WebView that displays the store details page for a target package. initialize
 * creates the view, starts a 4-second timer and suspends. The first of these resumes it: the page
 * finishing, a load error on the matching URL, the timer firing, or a failure to create the view.
 * The result is LOADED or FAILED. Content then shows the held view in a fullscreen overlay, and
 * leaving composition resets everything. The state, webView and timeoutTimer fields are shared by
 * all these paths, and the callbacks check state before resuming so that later events do not
 * resume a second time.
 */
package io.tormera.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.util.AndroidRuntimeException
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.annotation.MainThread
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.viewinterop.AndroidView

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@SuppressLint("SetJavaScriptEnabled")
internal class WebViewLoader(
    private val logger: Logger,
    private val mainDispatcher: CoroutineDispatcher,
) : AdRenderer {
    /**
     * Holds the view from initialize until Content shows it; it is null after cleanup, and Content
     * treats that as an internal error.
     */
    @JvmField
    internal var webView: WebView? = null

    /**
     * Goes from IDLE to LOADING, then LOADED or FAILED during initialize, then SHOWING while on
     * screen, and back to IDLE on reset.
     */
    override var state = AdState.IDLE

    /** Wraps a script so that loadUrl runs it in the page. */
    fun wrapScript(script: String): String = "javascript:(function() { $script })()"

    @MainThread
    override suspend fun initialize(context: Context, appInfo: TargetAppInfo): AdState =
        suspendCoroutine { cont ->
            state = AdState.LOADING
            // Destroys any view and timer left from an earlier load before a new one is built.
            cleanup()

            // If no callback has moved state out of LOADING within 4000 ms, the load fails; a
            // later page-finished callback then sees FAILED and does nothing.
            timeoutTimer =
                PausableTimer(
                    delayMillis = 4_000,
                    completion = {
                        if (state == AdState.LOADING) {
                            state = AdState.FAILED
                            cleanup()

                            cont.resume(state)
                        }
                    }
                )

            try {
                webView =
                    WebView(context).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        // Scripts stay off while the page loads and are turned on only to run the
                        // injected scripts after loading.
                        settings.javaScriptEnabled = false
                        webViewClient = object : WebViewClient() {
                            @MainThread
                            override fun onPageFinished(
                                view: WebView?,
                                url: String?,
                            ) {
                                super.onPageFinished(view, url)

                                "onPageFinished - url = $url"

                                // Finishes for any URL other than originalUrl are ignored.
                                if (url == null) return

                                if (url == originalUrl) {
                                    // A finish that comes after a timeout, an error or an earlier
                                    // finish must not resume the continuation again.
                                    if (state != AdState.LOADING) return

                                    state = AdState.LOADED
                                    // The timer is stopped so it cannot later turn the loaded
                                    // state into FAILED.
                                    timeoutTimer?.pause()
                                    timeoutTimer = null

                                    cont.resume(state)

                                    // The post-load work runs in its own coroutine, so initialize
                                    // returns LOADED without waiting for the delay.
                                    CoroutineScope(mainDispatcher).launch {
                                        view ?: return@launch

                                        // Give the page time to settle before removing the nav item
                                        delay(500)

                                        // JavaScript is enabled only at this point so that the
                                        // page script removing the second nav element's last child
                                        // can run.
                                        settings.javaScriptEnabled = true
                                        loadUrl("javascript:(function() { document.getElementsByTagName(\"nav\")[1].lastChild.remove(); })()")

                                        // If the ad is not on screen yet, the view is paused until
                                        // Content calls onResume.
                                        if (state != AdState.SHOWING) {
                                            onPause()
                                        }
                                    }
                                }
                            }

                            @MainThread
                            override fun shouldOverrideUrlLoading(
                                view: WebView?,
                                request: WebResourceRequest?,
                            ): Boolean {
                                // Returning true stops the WebView from navigating by itself; once
                                // cleanup has nulled the field, every navigation is blocked.
                                webView ?: return true

                                val url = request?.url?.toString() ?: return true

                                // Only a request for originalUrl is loaded again, so links to
                                // other pages lead nowhere.
                                if (url == originalUrl) {
                                    loadUrl(url)
                                }
                                return true
                            }

                            @MainThread
                            override fun onReceivedError(
                                view: WebView?,
                                request: WebResourceRequest?,
                                error: WebResourceError?,
                            ) {
                                logger.d("onReceivedError - request = ${request?.url}, method - ${request?.method}")
                                // The error code and description of WebResourceError are read only
                                // on API 23 (M) and above.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    logger.d("onReceivedError - error - [${error?.errorCode}] ${error?.description}")
                                }

                                super.onReceivedError(view, request, error)

                                // Once cleanup has destroyed the view, there is nothing left to
                                // fail.
                                webView ?: return

                                // Errors on other resources, such as images or scripts, are only
                                // logged and do not fail the ad.
                                if ((request?.url?.toString() != null) && (request.url.toString() == originalUrl)) {
                                    val oldState = state
                                    // If the ad has already failed, for example by timeout, there
                                    // is no second cleanup or resume.
                                    if (state == AdState.FAILED) return

                                    state = AdState.FAILED
                                    cleanup()

                                    // The continuation is resumed only while initialize is still
                                    // waiting; an error after LOADED marks the ad failed and
                                    // destroys the view without resuming.
                                    if (oldState == AdState.LOADING) {
                                        cont.resume(state)
                                    }
                                }
                            }
                        }
                        // The timer starts only after the page load for the target package has
                        // been requested.
                        loadUrl("https://play.google.com/store/apps/details?id=${appInfo.packageName}")
                        timeoutTimer?.start()
                    }
            } catch (e: AndroidRuntimeException) {
                // If creating the WebView throws, the ad fails at once without waiting for the
                // timer.
                state = AdState.FAILED
                cleanup()

                cont.resume(state)
            }
        }

    @SuppressLint("ClickableViewAccessibility")
    @Composable
    override fun Content(
        fullscreenUIManager: FullscreenUiManager,
        onClick: (MonetizationAction) -> Unit,
        onClose: (LoadError?) -> Unit,
    ) {
        // Runs once on entering composition and on the main dispatcher. It marks the ad SHOWING,
        // resumes the view paused after load, makes every video loop and play, and scrolls the
        // page to the top.
        LaunchedEffect(Unit) {
            withContext(mainDispatcher) {
                webView?.let {
                    state = AdState.SHOWING
                    it.onResume()
                    it.loadUrl("javascript:(function() { var videos = document.getElementsByTagName(\"video\");for (var i = 0; i < videos.length; i++) {   videos[i].loop = true; videos[i].play();} })()");

                    it.loadUrl("javascript:(function() { window.scrollTo(0,0); })()")
                }
            }
        }

        FullscreenOverlay(
            fullscreenUIManager = fullscreenUIManager,
            onClose = remember(onClose) { { onClose(null) } },
        ) {
            val context = LocalContext.current
            val webView = webView
            // The view may already be gone, for example after a timeout or load error, so the
            // overlay closes with INTERNAL_ERROR.
            if (webView == null) {
                LaunchedEffect(Unit) { onClose(LoadError.INTERNAL_ERROR) }
            } else {
                // The existing loaded view is hosted rather than a new one created; the test tag
                // lets UI tests find it.
                AndroidView(
                    factory = WebViewTouchSetup(context, webView, onClick),
                    modifier = Modifier.testTag("googleAppSheetView_TormeraAd")
                )
            }

            // Leaving composition resets to IDLE and destroys the view, so each initialize serves
            // a single showing.
            DisposableEffect(Unit) {
                onDispose {
                    reset()
                }
            }
        }
    }

    override fun reset() {
        // The work is posted to the main dispatcher and launched, so state changes only after
        // reset has returned.
        CoroutineScope(mainDispatcher).launch {
            state = AdState.IDLE
            cleanup()
        }
    }

    /**
     * The touch listener is removed, then loading is stopped and the view paused, before it is
     * destroyed. Nulling the field makes later callbacks see no view, and repeated calls do
     * nothing.
     */
    private fun cleanup() {
        timeoutTimer?.pause()
        timeoutTimer = null

        webView?.let {
            it.setOnTouchListener(null)
            it.stopLoading()
            it.onPause()
            it.destroy()
        }

        webView = null
    }

    /**
     * Non-null from the start of initialize until the page finishes, the load fails, or cleanup
     * runs.
     */
    private var timeoutTimer: PausableTimer? = null
}
