/*
 * Contract for showing an ad in an Activity for a given action and format, with the
 * MonetizationResult passed to a callback, for dismissing it, and for naming the renderer Product.
 */
package io.tormera.sdk;

import android.app.Activity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

public interface AdShower {

    void show(@NotNull Activity activity,
              @NotNull AdViewAction adAction,
              @NotNull AdFormat adFormat,
              @NotNull Function1<? super MonetizationResult, Unit> callback);

    void dismiss();

    @NotNull
    Product getRenderer();
}
