/*
 * Shows ad content in a full-screen in-app browser. onCreate resolves the ad from the launching
 * intent and mirrors the ad monitor's connectivity into loadingState. It then hides the system
 * bars and sets Compose content. renderContent lays out back and close buttons above a WebView
 * that is shown only while connected. The single WebView lives in a field so that back handling,
 * the back button and onDestroy can reach it. onDestroy tears down that WebView and the monitor
 * subscription.
 */
package io.tormera.sdk.open.ads

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Rect
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.WebView
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import io.tormera.sdk.AdActivityRegistry
import io.tormera.sdk.CutoutPaddingHelper
import io.tormera.sdk.Observable
import io.tormera.sdk.OrientationActivity
import io.tormera.sdk.ProgressIconButton
import io.tormera.sdk.R
import io.tormera.sdk.ThemeProvider
import io.tormera.sdk.isTablet
import io.tormera.sdk.onPaddingReported
import io.tormera.sdk.paddingFromRect

@SuppressLint("SetJavaScriptEnabled")
internal class BrowserActivity : OrientationActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            // If the ad cannot be resolved from the intent, the IllegalStateException below
            // finishes the activity and returns before the back callback, window setup or content
            // are installed.
            val adCommunication = AdActivityRegistry.resolveAd(intent)
            // Seed the connection state from the monitor's current value, so it is correct before
            // the subscription delivers its first update.
            loadingState.value = adCommunication.monitor.currentState.network.isConnected
            // The subscription is kept so onDestroy can stop these writes; each update overwrites
            // loadingState and recomposes any reader.
            disposable = adCommunication.monitor.subscribe { state ->
                loadingState.value = state.network.isConnected
            }
        } catch (e: IllegalStateException) {
            finish()
            return
        }

        // With a WebView, back steps through history only while connected and history exists;
        // otherwise it finishes. Without a WebView it finishes only when disconnected. For
        // example, when connected and no WebView has been created yet, the press is consumed and
        // nothing happens.
        onBackPressedDispatcher.addCallback(this) {
            val current = webView
            if (current != null) {
                if (current.canGoBack() && loadingState.value)
                    current.goBack()
                else
                    finish()
            } else if (loadingState.value.not())
                finish()
        }

        // Walk the context chain to find the hosting activity's window
        var context: Context = this
        var window: Window? = null
        // Because this activity is itself an Activity, the first pass breaks at once with its own
        // window; the loop otherwise stops at the first Activity or the first context that is not
        // a ContextWrapper.
        while (true) {
            if (context is Activity) {
                window = context.window
                break
            }
            if (context !is ContextWrapper) break
            context = context.baseContext
        }
        if (window != null) {
            val insetsController = WindowInsetsControllerCompat(window, window.decorView)
            insetsController.hide(WindowInsetsCompat.Type.systemBars())
            // Status and navigation bars stay hidden; a swipe shows them temporarily and they hide
            // again afterwards.
            insetsController.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }

        // The same helper is later handed to both onPaddingReported modifiers, so cutout handling
        // and the reported button padding come from one instance.
        gestureHelper.enableCutoutMode(this)
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContent {
            ThemeProvider.sdkTheme(false, false) {
                BrowserScreenBody(this)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Child views are removed before the WebView is destroyed; the field itself is not
        // cleared.
        webView?.let {
            it.removeAllViews()
            it.destroy()
        }
        disposable?.unsubscribe?.invoke()
    }

    private val gestureHelper: CutoutPaddingHelper = CutoutPaddingHelper()

    private var webView: WebView? = null
    private var disposable: Observable.Subscription? = null
    /**
     * Despite its name, this holds network connectivity (true means connected); it stays false
     * until onCreate seeds it from the monitor.
     */
    internal var loadingState = mutableStateOf(false)

    @Composable
    internal fun renderContent(url: String, isOnline: Boolean) {
        val context = LocalContext.current
        val isTablet = remember { isTablet(context) }
        val emptyRect = Rect(0, 0, 0, 0)
        // remember keeps only the first Rect, so later recompositions do not reset the padding to
        // zero.
        val screenPaddingRect = remember { mutableStateOf(emptyRect) }
        val buttonRect = remember { mutableStateOf(emptyRect) }

        Box(modifier = Modifier.fillMaxSize().background(Color.White)) {
            // The offline message sits beneath the column, so the close button still draws on top
            // of it.
            if (isOnline.not()) {
                Box(modifier = Modifier.fillMaxSize().background(Color.White)) {
                    Text(
                        text = stringResource(R.string.browser_no_connection),
                        modifier = Modifier.align(Alignment.Center),
                        fontSize = if (isTablet) 30.sp else 20.sp,
                    )
                }
            }

            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                val buttonPadding = if (isTablet) 20.dp else 15.dp
                Row(
                    modifier = Modifier.fillMaxWidth().padding(buttonPadding),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // The padding read here is also the default handed back, and each reported
                    // value is written into state, which recomposes with the new padding. Alpha 0
                    // hides the back button offline but keeps its space, so SpaceBetween still
                    // places the close button at the far end.
                    val modifier = Modifier.alpha(if (isOnline) 1f else 0f).paddingFromRect(screenPaddingRect.value).onPaddingReported(
                        defaultPadding = screenPaddingRect.value,
                        fullscreenUIManager = gestureHelper
                    ) { screenPaddingRect.value = it }

                    ProgressIconButton(
                        modifier = modifier.size(if (isTablet) 45.dp else 35.dp),
                        onClick = { webView?.goBack() },
                        resourceId = R.drawable.baseline_chevron_left
                    )

                    val buttonModifier = Modifier.paddingFromRect(buttonRect.value).onPaddingReported(
                        defaultPadding = buttonRect.value,
                        fullscreenUIManager = gestureHelper
                    ) { buttonRect.value = it }

                    // Unlike the back button, this has no alpha change and stays visible while
                    // offline.
                    ProgressIconButton(
                        modifier = buttonModifier.size(if (isTablet) 40.dp else 30.dp),
                        onClick = { finish() },
                        resourceId = R.drawable.baseline_close
                    )
                }

                Box(modifier = Modifier.background(Color.White)) {
                    // The flag is shared with the WebView's client through newWebView, and the
                    // spinner below shows while it is true.
                    val isLoading = remember { mutableStateOf(true) }

                    if (isOnline) {
                        // factory runs each time this view enters composition, so going offline
                        // and back online builds a new WebView; update then loads url into it.
                        AndroidView(
                            modifier = Modifier.background(Color.White),
                            factory = { newWebView(it, context, isLoading) },
                            update = { it.loadUrl(url) }
                        )

                        if (isLoading.value) {
                            CircularProgressIndicator(
                                modifier = Modifier.align(Alignment.Center),
                                color = MaterialTheme.colors.background,
                                strokeWidth = if (isTablet) 3.dp else 2.dp
                            )
                        }
                    }

                    // Keyed on isOnline, so the spinner is switched back on when connectivity
                    // returns and also when the Box first composes while online.
                    LaunchedEffect(isOnline) {
                        if (isOnline)
                            isLoading.value = true
                    }
                }
            }
        }
    }

    private fun newWebView(context: Context, localContext: Context, isLoading: MutableState<Boolean>): WebView {
        // Only one reference is kept, so the previous instance is destroyed before it is replaced.
        webView?.destroy()
        webView = WebView(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // The white background is resolved from the composition's context, while the WebView
            // itself is built on the context AndroidView passes in.
            setBackgroundColor(ContextCompat.getColor(localContext, android.R.color.white))
            settings.javaScriptEnabled = true
            // The client receives the same isLoading state that controls the spinner in
            // renderContent.
            webViewClient = PageLoadingClient(isLoading)
        }

        // The field was assigned just above on the same call, so the non-null assertion holds
        // here.
        return webView!!
    }
}
