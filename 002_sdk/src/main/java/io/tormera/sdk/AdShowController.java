/*
 * Declares the ad show contract. Suspend calls fetch AnalyticEvent lists, discard ads by id and
 * reload ads. Plain calls show interstitials, banners and option-rich ads, and handle setup:
 * initialize with a Context, reset, and register or unregister an AdType. The interface also
 * inherits stop from Startable and the members of ActionScheduler.
 */
package io.tormera.sdk;

import android.content.Context;

import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AdShowController extends Startable, ActionScheduler {
    @Nullable
    Object fetchAds(@NotNull Continuation<? super List<AnalyticEvent>> continuation);

    void showInterstitial(@NotNull AnalyticEventMeta analyticEventMeta, @Nullable AdType adType, @Nullable ConnectivityState connectivityState);

    /**
     * Static helpers that forward to the matching method of the given controller after setting
     * chosen arguments to null. Each mask bit stands for one parameter by position, with
     * analyticEventMeta at position 0, so bit value 1 << n nulls parameter n. Unset bits pass the
     * caller's value through unchanged.
     */
    final class SegmentDefaults {
        /**
         * Bit 2 clears adType and bit 4 clears connectivityState. Mask 6 clears both, and mask 0
         * forwards every argument as given.
         */
        public static void showInterstitial(AdShowController destructor, AnalyticEventMeta analyticEventMeta, AdType adType, ConnectivityState connectivityState, int mask, Object obj) {
            if ((mask & 2) != 0) {
                adType = null;
            }
            if ((mask & 4) != 0) {
                connectivityState = null;
            }
            destructor.showInterstitial(analyticEventMeta, adType, connectivityState);
        }

        /**
         * Bit 4 clears connectivityState and bit 8 clears adPlacement. The ad argument is never
         * cleared, so mask 12 forwards only analyticEventMeta and ad.
         */
        public static void showBanner(AdShowController destructor, AnalyticEventMeta analyticEventMeta, Ad ad, ConnectivityState connectivityState, ClickSource adPlacement, int mask, Object obj) {
            if ((mask & 4) != 0) {
                connectivityState = null;
            }
            if ((mask & 8) != 0) {
                adPlacement = null;
            }
            destructor.showBanner(analyticEventMeta, ad, connectivityState, adPlacement);
        }

        /**
         * Only the last three parameters can be cleared: bit 64 clears connectivityState, bit 128
         * clears adPlacement and bit 256 clears map. For example, mask 320 clears
         * connectivityState and map.
         */
        public static void showAdWithOptions(AdShowController destructor, AnalyticEventMeta analyticEventMeta, AdType adType, Advertising advertising, String str, AdFlowSource adFlowSource, SegmentControlState segmentControlState, ConnectivityState connectivityState, ClickSource adPlacement, Map map, int mask, Object obj) {
            if ((mask & 64) != 0) {
                connectivityState = null;
            }
            if ((mask & 128) != 0) {
                adPlacement = null;
            }
            destructor.showAdWithOptions(analyticEventMeta, adType, advertising, str, adFlowSource, segmentControlState, connectivityState, adPlacement, (mask & 256) != 0 ? null : map);
        }

    }

    void showBanner(@NotNull AnalyticEventMeta analyticEventMeta, @Nullable Ad ad, @Nullable ConnectivityState connectivityState, @Nullable ClickSource adPlacement);

    void showAdWithOptions(@NotNull AnalyticEventMeta analyticEventMeta, @Nullable AdType adType, @Nullable Advertising advertising, @Nullable String str, @Nullable AdFlowSource adFlowSource, @Nullable SegmentControlState segmentControlState, @Nullable ConnectivityState connectivityState, @Nullable ClickSource adPlacement, @Nullable Map<String, ? extends Object> map);

    @Nullable
    Object discardAds(@NotNull List<String> adIds, @NotNull Continuation<? super Unit> continuation);

    @Nullable
    Object reloadAds(@NotNull Continuation<? super Unit> continuation);

    void reset();

    void initialize(@NotNull Context context);

    void registerAd(@NotNull AdType adType, @NotNull AdFlowSource adFlowSource);

    void unregisterAd(@NotNull AdType adType);
}
