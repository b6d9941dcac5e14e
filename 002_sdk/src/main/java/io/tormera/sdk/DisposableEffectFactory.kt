/*
 * Acts as the body of a Compose DisposableEffect, returning a new WebViewDisposer2 built from the
 * given WebViewLoader each time it runs.
 */
package io.tormera.sdk

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class DisposableEffectFactory(
    private val dependency: WebViewLoader,
) : (DisposableEffectScope) -> DisposableEffectResult {

    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        return WebViewDisposer2(dependency)
    }
}
