/*
 * Supplies a ViewRenderer, shows on an activity for a gesture type and click source, hands a
 * PermissionResult to the Kotlin function, and can be released.
 */
package io.tormera.sdk;

import android.app.Activity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

public interface AdController {
    @NotNull
    ViewRenderer getView();

    void show(@NotNull Activity activity, @NotNull GestureType monetizationAction, @NotNull ClickSource adPlacement, @NotNull Function1<? super PermissionResult, Unit> function1);

    void release();
}
