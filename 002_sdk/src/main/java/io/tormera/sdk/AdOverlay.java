package io.tormera.sdk;

import android.app.Activity;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.Composer;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * getContent takes the composer and change mask in Compose's calling convention and returns the
 * content for the given mute state.
 */
public interface AdOverlay {
   @Composable
   @NotNull
   Function2<Composer, Integer, Unit> getContent(boolean muted, @Nullable Composer composer, int changed);

   void show(@NotNull InteractionListener listener, @NotNull Activity activity);

   void dismiss();

   void setMuted(boolean muted);

   void pause();

   void destroy();
}
