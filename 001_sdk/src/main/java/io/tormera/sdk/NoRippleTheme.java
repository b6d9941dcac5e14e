/*
 * Ripple theme that draws no visible ripple: an unspecified default colour and an alpha of zero
 * for all four states. A single shared INSTANCE is exposed.
 */
package io.tormera.sdk;

import androidx.compose.material.ripple.RippleAlpha;
import androidx.compose.material.ripple.RippleTheme;
import androidx.compose.runtime.Composable;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.graphics.Color;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NoRippleTheme extends JavaRippleTheme {
    @NotNull
    public static final NoRippleTheme INSTANCE = new NoRippleTheme();

    @Override
    @Composable
    public long defaultColor_WaAFU9c(@Nullable Composer composer, int i) {
        // Each method opens and closes its own replaceable group with a fixed key around its work,
        // so composer groups stay balanced.
        composer.startReplaceableGroup(881211394);
        Color.Companion companion = Color.Companion;
        // Returns the unspecified colour constant; the Color.Companion local above it is not used.
        long defaultColor = JavaRippleTheme.UNSPECIFIED;
        composer.endReplaceableGroup();
        return defaultColor;
    }

    @Override
    @Composable
    @NotNull
    public RippleAlpha rippleAlpha(@Nullable Composer composer, int i) {
        composer.startReplaceableGroup(-390577911);
        // All four alpha arguments are 0, so pressed, focused, dragged and hovered states draw
        // nothing.
        RippleAlpha rippleAlpha = new RippleAlpha(0.0f, 0.0f, 0.0f, 0.0f);
        composer.endReplaceableGroup();
        return rippleAlpha;
    }
}
