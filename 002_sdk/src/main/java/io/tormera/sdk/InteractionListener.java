/*
 * Callbacks for click, error with a ShowError, gesture with its Activity and GestureType, two
 * scroll floats, and start, all marked to run on the UI thread.
 */
package io.tormera.sdk;

import android.app.Activity;

import androidx.annotation.UiThread;

import org.jetbrains.annotations.NotNull;

public interface InteractionListener {
    @UiThread
    void onClick();

    @UiThread
    void onError(@NotNull ShowError showError);

    @UiThread
    void onGesture(@NotNull Activity activity, @NotNull GestureType gestureType);

    @UiThread
    void onScroll(float f, float f2);

    @UiThread
    void onStart();
}
