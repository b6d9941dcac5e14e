/*
 * Contract for an ad display: it attaches to a listener and an activity, can be paused, resumed,
 * muted or dismissed, and renders its content as a Composable returning a Composer-taking content
 * lambda.
 */
package io.tormera.sdk;

import android.app.Activity;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.Composer;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AdPresenter {
    void attach(@NotNull AdListener adListener, @NotNull Activity activity);

    void dismiss();

    void pause();

    void setMuted(boolean muted);

    void resume();

    @NotNull
    @Composable
    Function2<Composer, Integer, Unit> renderContent(boolean active, @Nullable Composer composer, int changed);
}
