/*
 * Five mutable int attempt counters that Gson serializes under snake_case keys, with alternate
 * keys accepted on reading for two of them. Instances compare, hash and print by value over all
 * five fields in declaration order. The no-argument constructor and the masked constructor both
 * funnel into the five-argument constructor, and the mask zeroes selected counters.
 */
package io.tormera.sdk;

import androidx.compose.runtime.internal.StabilityInferred;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@StabilityInferred(parameters = 0)
public final class UsageStat {

    /**
     * Gson writes initialize_attempt and also accepts "a" when reading.
     */
    @SerializedName(alternate = {"a"}, value = "initialize_attempt")
    private int initializeAttempt;

    /**
     * Gson writes show_attempt_rewarded. On reading it also accepts "c" and the plain show_attempt
     * key, so data saved under any of the three lands here.
     */
    @SerializedName(alternate = {"c", "show_attempt"}, value = "show_attempt_rewarded")
    private int showRewardedAttempt;

    /**
     * This counter and the two banner counters have no alternate names, so only their exact keys
     * are read.
     */
    @SerializedName("show_attempt_interstitial")
    private int showInterstitialAttempt;

    @SerializedName("show_attempt_banner")
    private int showBannerAttempt;

    @SerializedName("hide_attempt_banner")
    private int hideBannerAttempt;

    public UsageStat() {
        // Mask 31 sets bits 1 through 16, so every counter starts at 0 whatever values are passed.
        this(0, 0, 0, 0, 0, 31);
    }

    public UsageStat(int initializeAttempt, int showRewardedAttempt, int showInterstitialAttempt, int showBannerAttempt, int hideBannerAttempt) {
        this.initializeAttempt = initializeAttempt;
        this.showRewardedAttempt = showRewardedAttempt;
        this.showInterstitialAttempt = showInterstitialAttempt;
        this.showBannerAttempt = showBannerAttempt;
        this.hideBannerAttempt = hideBannerAttempt;
    }

    // Each set bit in defaultsMask resets the matching argument to 0.
    public UsageStat(int initializeAttempt, int showRewardedAttempt, int showInterstitialAttempt, int showBannerAttempt, int hideBannerAttempt, int defaultsMask) {
        // Example: mask 6 (2 + 4) zeroes showRewardedAttempt and showInterstitialAttempt and keeps
        // the other three arguments.
        this((defaultsMask & 1) != 0 ? 0 : initializeAttempt, (defaultsMask & 2) != 0 ? 0 : showRewardedAttempt, (defaultsMask & 4) != 0 ? 0 : showInterstitialAttempt, (defaultsMask & 8) != 0 ? 0 : showBannerAttempt, (defaultsMask & 16) != 0 ? 0 : hideBannerAttempt);
    }

    public final int getInitializeAttempt() {
        return this.initializeAttempt;
    }

    /**
     * Setters mutate the instance in place, which changes its hashCode. An instance altered while
     * it is stored as a hash key can no longer be found.
     */
    public final void setInitializeAttempt(int initializeAttempt) {
        this.initializeAttempt = initializeAttempt;
    }

    public final int getShowRewardedAttempt() {
        return this.showRewardedAttempt;
    }

    public final void setShowRewardedAttempt(int showRewardedAttempt) {
        this.showRewardedAttempt = showRewardedAttempt;
    }

    public final int getShowInterstitialAttempt() {
        return this.showInterstitialAttempt;
    }

    public final void setShowInterstitialAttempt(int showInterstitialAttempt) {
        this.showInterstitialAttempt = showInterstitialAttempt;
    }

    public final int getShowBannerAttempt() {
        return this.showBannerAttempt;
    }

    public final void setShowBannerAttempt(int showBannerAttempt) {
        this.showBannerAttempt = showBannerAttempt;
    }

    public final int getHideBannerAttempt() {
        return this.hideBannerAttempt;
    }

    public final void setHideBannerAttempt(int hideBannerAttempt) {
        this.hideBannerAttempt = hideBannerAttempt;
    }

    @Override
    @NotNull
    public String toString() {
        // Builds the text field by field in declaration order, with each name followed by its
        // value.
        int initialize = this.initializeAttempt;
        int showRewarded = this.showRewardedAttempt;
        int showInterstitial = this.showInterstitialAttempt;
        int showBanner = this.showBannerAttempt;
        StringBuilder stringBuilderAppend = StringBuilders.newStringBuilder("UsageStat(initializeAttempt=").append(initialize).append(", showRewardedAttempt=").append(showRewarded).append(", showInterstitialAttempt=");
        stringBuilderAppend.append(showInterstitial).append(", showBannerAttempt=").append(showBanner).append(", hideBannerAttempt=").append(this.hideBannerAttempt).append(')');
        return stringBuilderAppend.toString();
    }

    @Override
    public int hashCode() {
        // Folds the five fields in declaration order with multiplier 31. Integer.hashCode returns
        // the value itself, so counts (1, 0, 0, 0, 0) hash to 923521.
        return (((((((Integer.hashCode(this.initializeAttempt) * 31) + Integer.hashCode(this.showRewardedAttempt)) * 31) + Integer.hashCode(this.showInterstitialAttempt)) * 31) + Integer.hashCode(this.showBannerAttempt)) * 31) + Integer.hashCode(this.hideBannerAttempt);
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other) {
            return true;
        }
        // instanceof rejects null and other types. The class is final, so no subclass can break
        // symmetry.
        if (!(other instanceof UsageStat)) {
            return false;
        }
        UsageStat usageStat = (UsageStat) other;
        // Compares the same five fields that hashCode folds, so equal instances always have equal
        // hashes.
        if (this.initializeAttempt != usageStat.initializeAttempt) {
            return false;
        }
        if (this.showRewardedAttempt != usageStat.showRewardedAttempt) {
            return false;
        }
        if (this.showInterstitialAttempt != usageStat.showInterstitialAttempt) {
            return false;
        }
        if (this.showBannerAttempt != usageStat.showBannerAttempt) {
            return false;
        }
        if (this.hideBannerAttempt != usageStat.hideBannerAttempt) {
            return false;
        }
        return true;
    }
}
