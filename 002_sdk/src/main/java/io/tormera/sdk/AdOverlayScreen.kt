/*
 * Composes up to three overlays over an ad activity, each driven by a state flag in
 * TormeraAdViewModel: finishRequested, overlayShown and loading. Each dialog callback either
 * clears its own flag and calls resumeAd, or hands control to another action: SettingsOpener,
 * skipAd, or opening BrowserActivity. The browser path builds an Intent carrying orientation, the
 * window's cutout mode, the URL and, when it can be resolved, the ad's communication id. After
 * starting the activity, it runs ResetAfterDelayLambda. Click handlers launch coroutines in new
 * CoroutineScopes on viewModel.mainDispatcher, so that work is not tied to this composable's
 * lifetime.
 */
package io.tormera.sdk

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Build
import android.view.Window
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import io.tormera.sdk.OrientationActivity.Companion.putOrientationExtra
import io.tormera.sdk.open.ads.BrowserActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal object AdOverlayScreen {
    @Composable
    fun AdOverlay(activity: Activity, viewModel: TormeraAdViewModel, visible: Boolean = true) {
        // The three flags are checked separately, so more than one overlay can be composed at the
        // same time. Only the connection dialog honours visible.
        if (visible && viewModel.finishRequested.value) {
            val context = LocalContext.current
            // remember has no keys, so createView runs once each time this block enters
            // composition. Later changes to productMeta do not update the texts while the dialog
            // stays composed.
            val localeMeta =
                remember { viewModel.productMeta.value.product.createView(context) }
            ConfirmDialog(
                title = localeMeta.title,
                message = localeMeta.description,
                positiveButtonText = localeMeta.confirmText,
                cancelButtonText = localeMeta.cancelText,
                onPositiveClick = {
                    CoroutineScope(viewModel.mainDispatcher).launch {
                        SettingsOpener(activity, viewModel).open()
                    }
                },
                onCancel = {
                    viewModel.logger.d(TAG) { "Cancel action" }
                    viewModel.finishRequested.value = false
                    viewModel.resumeAd()
                },
            )
        }
        if (viewModel.overlayShown.value) {
            // This warning appears whenever overlayShown is true, without regard to visible.
            ConfirmDialog(
                title = stringResource(R.string.lose_reward),
                message = stringResource(R.string.watch_to_end),
                positiveButtonText = stringResource(R.string.continue_watching),
                cancelButtonText = stringResource(R.string.close_and_lose_reward),
                onPositiveClick = {
                    viewModel.logger.d(TAG) { "Continue watching" }
                    viewModel.overlayShown.value = false
                    viewModel.resumeAd()
                },
                onCancel = {
                    viewModel.skipAd(activity)
                },
            )
        }
        if (viewModel.loading.value) {
            BrowserOverlay.show(
                onUrlReceived = { uri ->
                    val intent = Intent(activity, BrowserActivity::class.java).apply {
                        putOrientationExtra(activity)
                        // The cutout mode is read only on API level R and above; on older versions
                        // pAOKCM is null.
                        val pAOKCM = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            // Walk the context chain until an Activity is found
                            var current: Context = activity
                            var window: Window? = null
                            while (true) {
                                if (current is Activity) {
                                    window = current.window
                                    break
                                }
                                if (current !is ContextWrapper) {
                                    break
                                }
                                current = current.baseContext
                            }
                            // The result is null if no window was found or the window has no
                            // attributes.
                            window?.attributes?.layoutInDisplayCutoutMode
                        } else {
                            null
                        }
                        putExtra("pAOKCM", pAOKCM)
                        // The browser activity opens without a transition animation.
                        addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                        putExtra("BROWSER_URL_EXTRA", uri)
                        // If resolveAd throws IllegalStateException, the communication id extra is
                        // left out and the browser still opens.
                        try {
                            val communicationId = AdActivityRegistry.resolveAd(
                                activity.intent
                            ).id
                            putExtra("AD_ACTIVITY_ID_INTENT_KEY", communicationId)
                        } catch (e: IllegalStateException) {
                        }
                    }
                    activity.startActivity(intent)
                    CoroutineScope(viewModel.mainDispatcher).launch {
                        ResetAfterDelayLambda(viewModel).run()
                    }

                },
                onContinue = {
                    viewModel.logger.d(TAG) { "Continue" }
                    viewModel.loading.value = false
                    viewModel.resumeAd()
                }
            )
        }
    }

    /**
     * The private d overload below prepends this tag, so every debug message from this object
     * reads like "AdActivityContent: Cancel action".
     */
    private const val TAG = "AdActivityContent"

    /** Logs [message] marked with [tag]. */
    private fun Logger.d(tag: String, message: () -> String) = d { "$tag: ${message()}" }
}
