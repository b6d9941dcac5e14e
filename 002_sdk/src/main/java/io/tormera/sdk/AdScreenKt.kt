/*
 * Shows the ad's app sheet while shouldClose is true and the product is a TargetAppInfo. The
 * current load state picks the screen type, and the display controller returns a render function
 * for it. If no function comes back, or loading fails, shouldClose is cleared and the ad resumes.
 */
package io.tormera.sdk

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun AdScreen(
    viewModel: TormeraAdViewModel,
    fullscreenUIManager: CutoutPaddingHelper,
    onInstallClick: (MonetizationAction) -> Unit
) {
    if (viewModel.shouldClose.value) {
        // remember keeps the product read on first composition, so later product changes are not
        // seen while this stays composed.
        val product: ViewRenderer? = remember { viewModel.getProductMeta().value.product }

        if (product is TargetAppInfo) {
            val renderContent = viewModel.communication.appSheetDisplayController.renderScreen(
                when (viewModel.screenState.value) {
                    LoadState.ENDSCREEN -> ScreenType.AD_COMPLETION_SCREEN
                    LoadState.PLAYBACK -> ScreenType.PLAYBACK_SCREEN
                    // A missing load state passes a null screen type through to the controller.
                    null -> null
                },
                product,
                fullscreenUIManager,
                onInstallClick
            ) { loadError ->
                viewModel.shouldClose.value = false
                viewModel.resumeAd()
            }
            if (renderContent != null) {
                renderContent()
            } else {
                // With no renderer, this takes the same path as the load-error callback: the flag
                // is cleared and the ad resumes.
                viewModel.logger.apply {
                    viewModel.shouldClose.value = false
                    viewModel.resumeAd()
                }
            }
        }
    }
}
