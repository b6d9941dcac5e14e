package io.tormera.sdk

import androidx.compose.runtime.Composable

/**
 * Inherits size and discard from EventBuffer alongside its screen rendering. (A Kotlin interface:
 * its screens are composable lambdas.)
 */
internal interface AdScreenHost : EventBuffer {
    /**
     * screenType may be null, and the returned content may be null.
     */
    fun renderScreen(
        screenType: ScreenType?,
        storeProduct: TargetAppInfo,
        fullscreenUIManager: FullScreenHelper,
        onClick: (GestureType) -> Unit,
        onClose: (LoadError?) -> Unit,
    ): (@Composable () -> Unit)?

    /**
     * addItems and removeItems both take ad lists.
     */
    fun addItems(assets: List<Advertising>)

    fun removeItems(ids: List<Advertising>)
}
