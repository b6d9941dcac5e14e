/*
 * Disposable-effect callback that ignores its scope and returns a new WebViewDisposer for the
 * owner.
 */
package io.tormera.sdk

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class DisposableEffectFactory(
    private val owner: DisposableOwner,
) : Function1<DisposableEffectScope, DisposableEffectResult> {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult = WebViewDisposer(owner)
}
