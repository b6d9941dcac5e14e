/*
 * Callbacks an ad reports through, each annotated to run on the UI thread: start, show with its
 * gesture type, resize to a width and height, error and close.
 */
package io.tormera.sdk;

import android.app.Activity;

import androidx.annotation.UiThread;

import org.jetbrains.annotations.NotNull;

public interface AdListener {
    @UiThread
    void onClose();

    @UiThread
    void onError(@NotNull ShowError showError);

    @UiThread
    void onResize(float width, float height);

    @UiThread
    void onShow(@NotNull Activity activity, @NotNull GestureType actionEvent);

    @UiThread
    void onStart();
}
