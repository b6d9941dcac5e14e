/*
 * Shows a rewarded ad wrapper on the given activity and reports the outcome through the callback.
 */
package io.tormera.sdk;

import android.app.Activity;

import org.jetbrains.annotations.NotNull;

public interface ActivityActionHandler {
    void showAd(@NotNull RewardedAdWrapper rewardedAdWrapper, @NotNull Activity activity, @NotNull ActionCallback callback);
}
