package io.tormera.sdk

import android.app.Activity
import android.webkit.WebView
import io.tormera.sdk.open.ads.showFullscreenCta
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Carries the html overlay's actions (OverlayMessageHandler calls one method per page event) to
 * the view model, as the native controls do, and runs the controller's render scripts in the page.
 */
internal class AdWebViewBridge(
    private val webView: WebView,
    private val viewModel: TormeraAdViewModel,
    private val activity: Activity,
) : PlaybackController.PlayerBridge {

    /** The page's close button on the end screen: closes as the native close button does. */
    override fun onReady() {
        viewModel.cancelEndTimer()
        // Closes right away when allowed, otherwise leaves the reward to be claimed later.
        if (viewModel.isInteractive.value) {
            viewModel.finishActivity(activity)
        } else {
            viewModel.finished = true
            viewModel.fullscreenBehaviour.show(activity, ClickSource.AUTO)
        }
    }

    /** The settings button of the page's no-internet dialog. */
    override fun onStart() {
        CoroutineScope(viewModel.mainDispatcher).launch {
            SettingsOpener(activity, viewModel).open()
        }
    }

    /** The CTA: the page's button acts as the native CTA button, a tap on the video as a full-screen tap. */
    override fun onAction(source: PlaybackController.ActionSource) {
        when (source) {
            PlaybackController.ActionSource.BUTTON -> viewModel.onGesture(activity, GestureType.TAP)
            PlaybackController.ActionSource.VIDEO -> showFullscreenCta(activity, viewModel, GestureType.TAP)
        }
    }

    /** The skip button: as the native one, through the back-press rules. */
    override fun onSkip() = viewModel.onBackPressed(activity)

    /** The close button of the page's no-internet dialog. */
    override fun onClose() {
        viewModel.finishRequested.value = false
        viewModel.resumeAd()
    }

    /** The mute button. */
    override fun onRenderComplete() = viewModel.toggleMute()

    override fun onToggleMute() = viewModel.toggleMute()

    override fun evaluateScript(script: String, onComplete: () -> Unit) {
        webView.evaluateJavascript(script) { onComplete() }
    }
}
