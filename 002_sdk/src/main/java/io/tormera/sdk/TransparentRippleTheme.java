/*
 * Singleton ripple theme whose ripples draw nothing: the default colour is
 * JavaRippleTheme.UNSPECIFIED and every ripple alpha is zero. Each method wraps its value in its
 * own replaceable group with a fixed key.
 */
package io.tormera.sdk;

import androidx.compose.material.ripple.RippleAlpha;
import androidx.compose.material.ripple.RippleTheme;
import androidx.compose.runtime.Composable;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.graphics.Color;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TransparentRippleTheme extends JavaRippleTheme {
   @NotNull
   public static final TransparentRippleTheme INSTANCE = new TransparentRippleTheme();

   @Composable
   public long defaultColor_WaAFU9c(@Nullable Composer $composer, int $changed) {
      // The start and end group calls must stay paired, or the composer's group structure is left
      // unbalanced.
      $composer.startReplaceableGroup(881211459);
      long color = JavaRippleTheme.UNSPECIFIED;
      $composer.endReplaceableGroup();
      return color;
   }

   @Composable
   @NotNull
   public RippleAlpha rippleAlpha(@Nullable Composer $composer, int $changed) {
      $composer.startReplaceableGroup(-390577846);
      // All four alpha values are 0, so ripples draw fully transparent in every interaction state.
      RippleAlpha alpha = new RippleAlpha(0.0F, 0.0F, 0.0F, 0.0F);
      $composer.endReplaceableGroup();
      return alpha;
   }
}
