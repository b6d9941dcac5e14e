/*
 * Compose disposal result that clears Lottie's composition cache for the stored Context when
 * dispose is called, that is, when the owning effect leaves composition or restarts.
 */
package io.tormera.sdk;

import android.content.Context;

import androidx.compose.runtime.DisposableEffectResult;

import com.airbnb.lottie.LottieCompositionFactory;

public final class LottieCacheDisposer implements DisposableEffectResult {
    public final Context appContext;

    public LottieCacheDisposer(Context context) {
        this.appContext = context;
    }

    @Override // androidx.compose.runtime.DisposableEffectResult
    public void dispose() {
        LottieCompositionFactory.clearCache(this.appContext);
    }
}
