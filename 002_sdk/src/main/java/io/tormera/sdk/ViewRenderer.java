package io.tormera.sdk;

import android.content.Context;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.State;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ViewRenderer extends AdProvider {
    /**
     * The Composer and trailing int are part of Compose's calling convention for composable
     * functions.
     */
    @Composable
    void render(@NotNull State<Boolean> state, @NotNull Function1<? super GestureType, Unit> function1, @Nullable Composer composer, int i);

    @NotNull
    RendererContent createContent(@NotNull Context context);
}
