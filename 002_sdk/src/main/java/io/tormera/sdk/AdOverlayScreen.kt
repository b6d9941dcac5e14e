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
import io.tormera.sdk.open.ads.BrowserActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

object AdOverlayScreen {
    @Composable
    fun AdOverlay(activity: Activity, viewModel: TormeraAdViewModel) {
        // The three flags are checked separately, so more than one overlay can be composed at the
        // same time.
        if (viewModel.finishRequested.value) {
            val context = LocalContext.current
            val localeMeta =
                remember { viewModel.productMeta.value.product.toConnectionDialogContent(context) }
            ConfirmDialog(
                title = localeMeta.title,
                description = localeMeta.description,
                confirmText = localeMeta.confirmText,
                cancelText = localeMeta.cancelText,
                onConfirm = {
                    CoroutineScope(viewModel.mainDispatcher).launch {
                        // This runs in a new scope on mainDispatcher that is not tied to
                        // composition, so it keeps going if the dialog leaves the screen.
                        SettingsOpener.open(activity, viewModel)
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
            ConfirmDialog(
                title = stringResource(R.string.lose_reward),
                description = stringResource(R.string.watch_to_end),
                confirmText = stringResource(R.string.continue_watching),
                cancelText = stringResource(R.string.close_and_lose_reward),
                onConfirm = {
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
                        OrientationActivity.orientationHelper.applyTo(this, activity)
                        // The extra is null below Android R. From R on, it holds the cutout mode
                        // of the first Activity window found.
                        val pAOKCM = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            // Walk the context chain until an Activity is found
                            var current: Context = activity
                            var window: Window? = null
                            // The loop stops at the first Activity, or at the first context that
                            // is not a ContextWrapper. In the second case window stays null.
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
                            window?.attributes?.layoutInDisplayCutoutMode
                        } else {
                            null
                        }
                        putExtra("pAOKCM", pAOKCM)
                        addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                        putExtra("BROWSER_URL_EXTRA", uri)
                        // If resolveAd throws IllegalStateException, the campaign id extra is left
                        // out and the browser still opens.
                        try {
                            val campaignId = AdActivityRegistry.adIdResolver.resolveAd(
                                activity.intent
                            ).campaignId
                            putExtra("AD_ACTIVITY_ID_INTENT_KEY", campaignId)
                        } catch (e: IllegalStateException) {
                        }
                    }
                    activity.startActivity(intent)
                    CoroutineScope(viewModel.mainDispatcher).launch {
                        // The reset is launched only after startActivity returns, in its own scope
                        // on mainDispatcher.
                        viewModel.resetAfterDelay()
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

    private const val TAG = "AdActivityContent"
}
