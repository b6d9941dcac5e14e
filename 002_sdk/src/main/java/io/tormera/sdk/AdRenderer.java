package io.tormera.sdk;

import android.content.Context;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.Composer;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AdRenderer {
    /**
     * composer and i belong to the Compose runtime and should be passed through unchanged.
     */
    @Composable
    void Content(@NotNull CutoutPaddingHelper cutoutPaddingHelper, @NotNull Function1<? super MonetizationAction, Unit> function1, @NotNull Function1<? super LoadError, Unit> function12, @Nullable Composer composer, int i);

    @NotNull
    AdState getState();

    /**
     * Suspends until the renderer reports its AdState; the Continuation receives that state.
     */
    @Nullable
    Object initialize(@NotNull Context context, @NotNull TargetAppInfo targetAppInfo, @NotNull Continuation<? super AdState> continuation);

    void reset();
}
