/*
 * Counts SDK operations as plain mutable integers for initialize, rewarded, interstitial and
 * banner show, banner hide, and reward claim, and maps them to JSON through Gson field names. The
 * six-argument constructor sets every counter; the masked constructor zeroes each counter whose
 * bit is set; and the no-argument constructor uses the masked one to start at all zeros. Equality
 * and hashing cover all six counters, so an instance's hash changes whenever a setter changes a
 * counter.
 */
package io.tormera.sdk;

import androidx.compose.runtime.internal.StabilityInferred;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@StabilityInferred(parameters = 0)
public final class UsageStat {
    /**
     * Gson writes the key "initialize_attempt" and on reading also accepts the short key "a".
     */
    @SerializedName(value="initialize_attempt", alternate={"a"})
    private int initializeAttempt;
    /**
     * Reading accepts "show_attempt_rewarded", "c" or "show_attempt", so JSON that uses the
     * shorter keys still fills the rewarded counter.
     */
    @SerializedName(value="show_attempt_rewarded", alternate={"c", "show_attempt"})
    private int showRewardedAttempt;
    /**
     * No alternate key is declared, so only "show_attempt_interstitial" is read into this counter.
     */
    @SerializedName(value="show_attempt_interstitial")
    private int showInterstitialAttempt;
    @SerializedName(value="show_attempt_banner")
    private int showBannerAttempt;
    @SerializedName(value="hide_attempt_banner")
    private int hideBannerAttempt;
    /**
     * Reads "claim_reward_attempt" or the short key "d".
     */
    @SerializedName(value="claim_reward_attempt", alternate={"d"})
    private int claimRewardAttempt;

    public UsageStat(int initializeAttempt, int showRewardedAttempt, int showInterstitialAttempt, int showBannerAttempt, int hideBannerAttempt, int claimRewardAttempt) {
        this.initializeAttempt = initializeAttempt;
        this.showRewardedAttempt = showRewardedAttempt;
        this.showInterstitialAttempt = showInterstitialAttempt;
        this.showBannerAttempt = showBannerAttempt;
        this.hideBannerAttempt = hideBannerAttempt;
        this.claimRewardAttempt = claimRewardAttempt;
    }

    // Each set bit in mask replaces the matching argument with 0
    public UsageStat(int initializeAttempt, int showRewardedAttempt, int showInterstitialAttempt, int showBannerAttempt, int hideBannerAttempt, int claimRewardAttempt, int mask) {
        // Bits 1, 2, 4, 8, 0x10 and 0x20 follow the argument order; for example mask 0x21 zeroes
        // the initialize and claim counters and keeps the other four as passed.
        this((mask & 1) != 0 ? 0 : initializeAttempt,
                (mask & 2) != 0 ? 0 : showRewardedAttempt,
                (mask & 4) != 0 ? 0 : showInterstitialAttempt,
                (mask & 8) != 0 ? 0 : showBannerAttempt,
                (mask & 0x10) != 0 ? 0 : hideBannerAttempt,
                (mask & 0x20) != 0 ? 0 : claimRewardAttempt);
    }

    public UsageStat() {
        // 63 is 0x3F, which sets all six mask bits, so every counter is zero whatever values are
        // passed. When Gson finds this constructor, any key missing from the JSON leaves its
        // counter at zero.
        this(0, 0, 0, 0, 0, 0, 63);
    }

    public final int getInitializeAttempt() {
        return this.initializeAttempt;
    }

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
        return StringBuilderUtils.startBuilder("UsageStat(initializeAttempt=")
            .append(this.initializeAttempt).append(", showRewardedAttempt=").append(this.showRewardedAttempt)
            .append(", showInterstitialAttempt=").append(this.showInterstitialAttempt).append(", showBannerAttempt=")
            .append(this.showBannerAttempt).append(", hideBannerAttempt=").append(this.hideBannerAttempt)
            .append(", claimRewardAttempt=").append(this.claimRewardAttempt).append(')').toString();
    }

    @Override
    public int hashCode() {
        // Integer.hashCode returns the int itself, so the first counter enters the hash as its
        // value times 31.
        int hash = Integer.hashCode(this.initializeAttempt) * 31;
        hash = HashUtil.combineHash(this.showRewardedAttempt, hash, 31);
        hash = HashUtil.combineHash(this.showInterstitialAttempt, hash, 31);
        hash = HashUtil.combineHash(this.showBannerAttempt, hash, 31);
        hash = HashUtil.combineHash(this.hideBannerAttempt, hash, 31);
        // The claim counter is added last without a multiplier, so it shifts the hash by its own
        // value.
        return Integer.hashCode(this.claimRewardAttempt) + hash;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UsageStat)) {
            return false;
        }
        UsageStat usageStat = (UsageStat)obj;
        // The counters are compared in declaration order, and the first mismatch ends the check.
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
        if (this.claimRewardAttempt != usageStat.claimRewardAttempt) {
            return false;
        }
        return true;
    }
}
