/*
 * Extends AdController with ready and showing checks, a hook for a nullable error, a retry counter
 * and show, which takes an Activity and a ClickSource. Load and show listeners are Kotlin function
 * objects: one receives an AdInterruptAction, and the other receives an Activity and a
 * PermissionResult.
 */
package io.tormera.sdk;

import android.app.Activity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AdInstance extends AdController {
    void onError(@Nullable ShowError errorReason);

    boolean isReady();

    boolean isShowing();

    void show(@NotNull Activity activity, @NotNull ClickSource orientation);

    /**
     * Called once playback has reached its end.
     */
    void onAdCompleted();

    int getRetryCount();

    void setLoadListener(@NotNull Function1<? super AdInterruptAction, Unit> listener);

    void setShowListener(@NotNull Function2<? super Activity, ? super PermissionResult, Unit> listener);
}
