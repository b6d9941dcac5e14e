package io.tormera.sdk

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * The privacy overlay of a showing ad: it offers the SDK's privacy page, which the caller opens in
 * the in-app browser, or lets the player go back to the ad.
 */
internal object BrowserOverlay {
    /**
     * The privacy page, on the backend that the base-URL setting points at.
     */
    val privacyUrl: String
        get() = BaseUrl.value.trimEnd('/') + "/privacy/"

    @Composable
    fun show(onUrlReceived: (String) -> Unit, onContinue: () -> Unit) {
        ConfirmDialog(
            title = stringResource(R.string.privacy_info_title),
            message = stringResource(R.string.privacy_info_message),
            positiveButtonText = stringResource(R.string.privacy_info_open),
            cancelButtonText = stringResource(R.string.privacy_info_continue),
            onPositiveClick = { onUrlReceived(privacyUrl) },
            onCancel = onContinue,
        )
    }
}
