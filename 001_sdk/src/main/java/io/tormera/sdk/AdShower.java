package io.tormera.sdk;

import android.app.Activity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

public interface AdShower {

    void show(@NotNull Activity activity,
              @NotNull GestureType adAction,
              @NotNull ClickSource adFormat,
              @NotNull Function1<? super PermissionResult, Unit> callback);

    void dismiss();

    @NotNull
    Product getRenderer();
}
