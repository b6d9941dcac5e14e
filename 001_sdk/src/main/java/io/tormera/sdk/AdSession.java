/*
 * Contract for an analytics session that initializes with a context, records or tracks events,
 * flushes, and loads, removes or clears stored sessions. The load, remove and clear calls are
 * Kotlin suspend functions that take a Continuation and return Object. Most track arguments are
 * nullable. AnalyticsEventSender supplies static forwarders that null out optional arguments by
 * bit mask, then call the matching instance method on the given session.
 */
package io.tormera.sdk;

import android.content.Context;

import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AdSession extends Callback, TaskFactory, Analytics {
    @Nullable
    Object clearSessions(@NotNull Continuation<? super Unit> continuation);

    void flush();

    void initialize(@NotNull Context context);

    @Nullable
    Object loadSessions(@NotNull Continuation<? super List<AnalyticEvent>> continuation);

    void recordEvent(@NotNull AdType adType2, @NotNull AdFlowSource adEvent, @Nullable Map<String, ? extends Object> map);

    void recordSimpleEvent(@NotNull AdType adType2);

    @Nullable
    Object removeSessions(@NotNull List<String> list, @NotNull Continuation<? super Unit> continuation);

    void trackDetailedEvent(@NotNull AnalyticEventMeta analyticEventMeta, @Nullable AdType adType2, @Nullable Advertising adData, @Nullable String str, @Nullable AdFlowSource adEvent, @Nullable SegmentControlState segmentControlState, @Nullable NetworkStatus networkStatus, @Nullable ClickSource adFormat, @Nullable Map<String, ? extends Object> map, @Nullable RenderType renderType, @Nullable EventTime eventTime);

    void trackEvent(@NotNull AnalyticEventMeta analyticEventMeta, @Nullable AdType adType2, @Nullable NetworkStatus networkStatus, @Nullable Map<String, ? extends Object> map);

    void trackEventWithData(@NotNull AnalyticEventMeta analyticEventMeta, @Nullable Ad ad, @Nullable NetworkStatus networkStatus, @Nullable ClickSource adFormat);

    // Default-argument helpers: each set bit in mask replaces the matching argument with null.
    public static final class AnalyticsEventSender {
        /**
         * Bit 1 is never tested, so analyticEventMeta always passes through, and handler is never
         * read. Example: mask 10 (2 + 8) nulls adType2 and map but keeps networkStatus.
         */
        public static void trackEvent$default(AdSession adSession, AnalyticEventMeta analyticEventMeta, AdType adType2, NetworkStatus networkStatus, Map map, int mask, Object handler) {
            if ((mask & 2) != 0) {
                adType2 = null;
            }
            // networkStatus is passed through unless bit 4 is set.
            NetworkStatus resolvedNetworkStatus = (mask & 4) != 0 ? null : networkStatus;
            if ((mask & 8) != 0) {
                map = null;
            }
            // Delegates to the session instance; the helper holds no state of its own.
            adSession.trackEvent(analyticEventMeta, adType2, resolvedNetworkStatus, map);
        }

        /**
         * Bits 1 and 2 are not tested, so analyticEventMeta and ad always pass through, and
         * handler is unused. Example: mask 12 nulls both trailing arguments.
         */
        public static void trackEventWithData$default(AdSession adSession, AnalyticEventMeta analyticEventMeta, Ad ad, NetworkStatus networkStatus, ClickSource adFormat, int mask, Object handler) {
            // Bits follow parameter position: 4 networkStatus, 8 adFormat.
            adSession.trackEventWithData(analyticEventMeta, ad, (mask & 4) != 0 ? null : networkStatus, (mask & 8) != 0 ? null : adFormat);
        }

        /**
         * Only bits 64 through 1024 are tested, so analyticEventMeta, adType2, adData, str,
         * adEvent and segmentControlState always pass through unchanged. Bit 64 covers
         * networkStatus, 128 adFormat, 256 map, 512 renderType and 1024 eventTime. Example: mask
         * 576 (512 + 64) nulls renderType and networkStatus only.
         */
        public static void trackDetailedEvent$default(AdSession adSession, AnalyticEventMeta analyticEventMeta, AdType adType2, Advertising adData, String str, AdFlowSource adEvent, SegmentControlState segmentControlState, NetworkStatus networkStatus, ClickSource adFormat, Map map, RenderType renderType, EventTime eventTime, int mask, Object handler) {
            NetworkStatus resolvedNetworkStatus = (mask & 64) != 0 ? null : networkStatus;
            ClickSource resolvedAdFormat = (mask & 128) != 0 ? null : adFormat;
            Map resolvedMap = (mask & 256) != 0 ? null : map;
            adSession.trackDetailedEvent(analyticEventMeta, adType2, adData, str, adEvent, segmentControlState, resolvedNetworkStatus, resolvedAdFormat, resolvedMap, (mask & 512) != 0 ? null : renderType, (mask & 1024) != 0 ? null : eventTime);
        }
    }
}
