/*
 * Compose disposable-effect result that clears Lottie's composition cache for the stored Context
 * when the effect is disposed.
 */
package io.tormera.sdk;

import android.content.Context;

import androidx.compose.runtime.DisposableEffectResult;

import com.airbnb.lottie.LottieCompositionFactory;

public final class LottieCacheCleaner implements DisposableEffectResult {
    public final Context context;

    public LottieCacheCleaner(Context context) {
        this.context = context;
    }

    @Override
    public void dispose() {
        // Clears the whole cache for this context, not only the animation this effect loaded.
        LottieCompositionFactory.clearCache(context);
    }
}
