/*
 * Drives a WebView playback page from native state and hands over to a native screen when the page
 * fails. open connects the page's bridge and starts a timeout. pushRenderState sends the current
 * State to the page as a Gson-built render script, and the first completed render cancels that
 * timeout. fallback hides the view, drops the bridge and bumps renderToken so pending render
 * callbacks are ignored. The ready flag and state are set from outside, and pushRenderState does
 * nothing until both are present.
 */
package io.tormera.sdk

import android.webkit.JavascriptInterface
import androidx.compose.runtime.mutableStateOf
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class PlaybackController(
    initialVisible: Boolean,
    private val scope: CoroutineScope,
    internal val logger: Logger,
    private val readyTimeoutMs: Long,
    private val onFallback: (FallbackReason, String) -> Unit,
) {
    internal interface PlayerBridge {
        fun onReady()
        fun onStart()
        fun onAction(source: ActionSource)
        fun onSkip()
        fun onRenderComplete()
        fun onClose()
        fun onToggleMute()
        fun evaluateScript(script: String, onComplete: () -> Unit)
    }

    /**
     * visible is cleared only by fallback. Once it is false, renders are no longer pushed and
     * later fallbacks are ignored.
     */
    val visible = mutableStateOf(initialVisible)
    val loading = mutableStateOf(false)

    var bridge: PlayerBridge? = null
    var state: State? = null
    var ready = false

    internal var timeoutJob: Job? = null
    /**
     * Incremented on every fallback. Each render callback compares it with the value captured at
     * push time to tell whether the render is stale.
     */
    private var renderToken = 0

    fun reportFallback(reason: FallbackReason, detail: String) = fallback(reason, detail)

    /**
     * Connects the page's bridge. The page must report ready and take its first render within
     * readyTimeoutMs (the first render's completion cancels the timeout), else the native
     * screen takes over.
     */
    fun open(bridge: PlayerBridge) {
        this.bridge = bridge
        // Cancelling the earlier timer means a second open restarts the full window instead of
        // leaving two timers running.
        timeoutJob?.cancel()
        timeoutJob = scope.launch {
            delay(readyTimeoutMs)
            // Example: with readyTimeoutMs = 5000, if ready was set but no render completed within
            // 5 s the reason is RENDER_TIMEOUT, and if ready was never set it is READY_TIMEOUT.
            if (ready) {
                fallback(FallbackReason.RENDER_TIMEOUT, "no render within $readyTimeoutMs ms")
            } else {
                fallback(FallbackReason.READY_TIMEOUT, "no ready within $readyTimeoutMs ms")
            }
        }
    }

    fun pushRenderState() {
        if (!visible.value || !ready) return
        val state = state ?: return
        val token = renderToken
        // State is embedded as a JSON literal, so field names follow the SerializedName
        // annotations, e.g. skipVisible is sent as skip_visible.
        val script = "window.tormeraPlayback.render(${gson.toJson(state)});"
        bridge?.evaluateScript(script) {
            // Ignore results of renders that were superseded or happened after a fallback
            if (token != renderToken) return@evaluateScript
            if (bridge == null) return@evaluateScript
            // Only a completed evaluation stops the timer, not the push itself, so a render the
            // page never finishes still ends in fallback.
            loading.value = true
            timeoutJob?.cancel()
            timeoutJob = null
        }
    }

    internal fun fallback(reason: FallbackReason, detail: String) {
        // This check makes fallback run once: after the view is hidden, further calls neither log
        // nor invoke onFallback.
        if (!visible.value) return
        logger.error { "Playback WebView fallback triggered: reason=${reason.code}, detail=$detail" }
        timeoutJob?.cancel()
        timeoutJob = null
        bridge = null
        renderToken++
        ready = false
        visible.value = false
        onFallback(reason, detail)
    }

    internal data class Message(
        @SerializedName("action") var action: String? = null,
        @SerializedName("source") var source: String? = null,
    )

    internal enum class ActionSource(val value: String) {
        BUTTON("button"),
        VIDEO("video"),
    }

    internal enum class FallbackReason(val code: String) {
        READY_TIMEOUT("ready_timeout"),
        RENDER_TIMEOUT("render_timeout"),
        LOAD_ERROR("load_error"),
        RENDER_PROCESS_GONE("render_process_gone"),
        WEBVIEW_UNAVAILABLE("webview_unavailable"),
    }

    internal data class State(
        @SerializedName("screen") val screen: Screen,
        @SerializedName("icon") val icon: String,
        @SerializedName("price") val price: String,
        @SerializedName("skip_visible") val skipVisible: Boolean,
        @SerializedName("close_visible") val closeVisible: Boolean,
        @SerializedName("paused") val paused: Boolean,
        @SerializedName("loading") val loading: Boolean,
        @SerializedName("safe_area") val safeArea: SafeArea,
        @SerializedName("offline_dialog_visible") val offlineDialogVisible: Boolean,
        @SerializedName("muted") val muted: Boolean?,
        @SerializedName("video_position") val videoPosition: Float?,
        @SerializedName("video_duration") val videoDuration: Float?,
        @SerializedName("skip_delay") val skipDelay: Float?,
        @SerializedName("product") val product: OverlayProduct?,
    )

    internal data class SafeArea(
        @SerializedName("top") val top: Float,
        @SerializedName("right") val right: Float,
        @SerializedName("bottom") val bottom: Float,
        @SerializedName("left") val left: Float,
    ) {
        companion object {
            val EMPTY = SafeArea(0f, 0f, 0f, 0f)
        }
    }

    internal enum class Screen {
        /**
         * These names are what Gson writes, so the page receives "player" or "endscreen" rather
         * than the constant names.
         */
        @SerializedName("player") PLAYER,
        @SerializedName("endscreen") ENDSCREEN,
    }

    internal class JsBridge(private val onMessage: (String) -> Unit) {
        /**
         * postMessage is exposed to the page's JavaScript through JavascriptInterface, and each
         * raw string is forwarded unchanged to onMessage.
         */
        @Suppress("unused")
        @JavascriptInterface
        fun postMessage(message: String) = onMessage(message)
    }

    internal companion object {
        /**
         * A single Gson instance is shared by all controllers to build render scripts.
         */
        val gson = Gson()
    }
}
