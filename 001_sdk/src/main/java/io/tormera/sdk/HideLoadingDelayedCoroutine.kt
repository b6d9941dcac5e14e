/*
 * After a one-second pause, it hides the loading overlay and then resumes the view model's timers.
 */
package io.tormera.sdk

import kotlinx.coroutines.delay

internal suspend fun hideLoadingDelayed(viewModel: AdViewModel) {
    delay(1000L)
    viewModel.logger.d("onAssetLoaded - hide loading overlay")
    viewModel.isOverlayShown.value = false
    viewModel.resumeTimers()
}
