package io.tormera.sdk

import android.content.Context
import androidx.compose.runtime.Composable

/**
 * A preloaded app sheet. (A Kotlin interface: Content is composable.)
 */
internal interface AdRenderer {
    @Composable
    fun Content(
        fullscreenUIManager: FullscreenUiManager,
        onClick: (GestureType) -> Unit,
        onClose: (LoadError?) -> Unit,
    )

    val state: AdState

    /**
     * Suspends until the renderer reports its AdState.
     */
    suspend fun initialize(context: Context, appInfo: TargetAppInfo): AdState

    fun reset()
}
