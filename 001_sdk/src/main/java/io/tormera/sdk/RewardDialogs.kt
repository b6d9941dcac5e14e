/*
 * Draws up to three dialogs for a rewarded ad screen, each shown while its AdViewModel flag is
 * true: a settings prompt, a warning that closing loses the reward, and a browser overlay. Button
 * callbacks call into the view model or the activity. The browser path starts BrowserActivity with
 * the url, the display-cutout mode and the ad activity id, then schedules
 * HideLoadingDelayedCoroutine.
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
import io.tormera.sdk.open.ads.BrowserActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun RewardDialogs(activity: Activity, viewModel: AdViewModel, visible: Boolean = true) {
    // Only this first dialog honours the visible parameter; the other two depend on their flags
    // alone.
    if (visible && viewModel.isSettingsOpen.value) {
        val context = LocalContext.current
        // remember builds the texts once when the dialog enters composition, so later changes to
        // productMeta do not reach a dialog that is already open.
        val productName = remember { viewModel.productMeta.value.product.toDialogState(context) }
        AlertDialogs(
            title = productName.title,
            message = productName.message,
            continueText = productName.confirmText,
            closeText = productName.dismissText,
            onConfirm = { viewModel.openSettings(activity) },
            onDismiss = { viewModel.onSettingsClosed() },
        )
    }

    if (viewModel.isDialogOpen.value) {
        AlertDialogs(
            title = stringResource(R.string.lose_reward),
            message = stringResource(R.string.watch_to_end),
            continueText = stringResource(R.string.continue_watching),
            closeText = stringResource(R.string.close_and_lose_reward),
            onConfirm = {
                viewModel.isDialogOpen.value = false
                viewModel.resumeTimers()
            },
            onDismiss = { viewModel.abortSkip(activity) },
        )
    }

    if (viewModel.isOverlayShown.value) {
        BrowserDialog(
            onShowUrl = { url ->
                val intentReq = Intent(activity, BrowserActivity::class.java)
                BrowserIntentHelper.configure(intentReq, activity)
                val pAOKCMParam = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Unwrap context wrappers until the hosting activity's window is found
                    var context: Context? = activity
                    var activityWindow: Window? = null
                    while (context is ContextWrapper) {
                        if (context is Activity) {
                            activityWindow = context.window
                            break
                        }
                        context = context.baseContext
                    }
                    activityWindow?.attributes?.layoutInDisplayCutoutMode
                } else {
                    null
                }
                intentReq.putExtra("pAOKCM", pAOKCMParam)
                intentReq.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                intentReq.putExtra("BROWSER_URL_EXTRA", url)
                try {
                    // If the resolver throws IllegalStateException for this activity's intent, the
                    // browser still opens, just without the id extra.
                    intentReq.putExtra(
                        "AD_ACTIVITY_ID_INTENT_KEY",
                        AdCommunicationRegistry.resolver.getCommunication(activity.intent).id,
                    )
                } catch (e: IllegalStateException) {
                    // Launched without the ad activity id
                }
                activity.startActivity(intentReq)
                CoroutineScope(viewModel.mainDispatcher).launch {
                    // Runs on the view model's main dispatcher once the browser activity has been
                    // started.
                    HideLoadingDelayedCoroutine(viewModel)
                }
            },
            onDismiss = {
                viewModel.isOverlayShown.value = false
                viewModel.resumeTimers()
            },
        )
    }
}
