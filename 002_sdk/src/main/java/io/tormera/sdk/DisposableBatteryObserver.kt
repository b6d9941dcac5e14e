package io.tormera.sdk

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

// Effect body for DisposableEffect: hands back the disposer for the given player.
internal class DisposableBatteryObserver(
    val observer: WebViewPlayer,
) : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * Each call creates a new disposer, so every effect run gets its own for the same player.
     */
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        return WebViewDisposer(observer)
    }
}
