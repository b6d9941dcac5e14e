package io.tormera.sdk;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.Composer;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Inherits size and discard from EventBuffer alongside its screen rendering.
 */
public interface AdScreenHost extends EventBuffer {
    /**
     * Composer and changed are Compose's calling parameters and must be the ones the caller
     * received. screenType may be null, and the returned content may be null.
     */
    @Nullable
    @Composable
    Function2<Composer, Integer, Unit> renderScreen(
            @Nullable ScreenType screenType,
            @NotNull TargetAppInfo appInfo,
            @NotNull CutoutPaddingHelper paddingHelper,
            @NotNull Function1<? super MonetizationAction, Unit> onAction,
            @NotNull Function1<? super LoadError, Unit> onError,
            @Nullable Composer composer,
            int changed);

    /**
     * addItems and removeItems both take AssetState lists.
     */
    void addItems(@NotNull List<AssetState> assets);

    void removeItems(@NotNull List<AssetState> ids);
}
