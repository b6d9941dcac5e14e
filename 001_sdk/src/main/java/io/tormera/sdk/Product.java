/*
 * Overlay contract that creates a DialogState for a context and renders composable content. The
 * content is driven by a boolean State and reports each ActionEvent through an onAction callback.
 */
package io.tormera.sdk;

import android.content.Context;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.State;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Product extends OverlayBase {
    @NotNull
    DialogState createController(@NotNull Context context);

    @Composable
    void renderOverlay(@NotNull State<Boolean> state, @NotNull Function1<? super ActionEvent, Unit> onAction, @Nullable Composer composer, int changed);
}
