/*
 * Declares the callbacks an SDK component exposes: two Kotlin suspend-style operations that load
 * advertising events and delete keys, plus two synchronous reporting methods, show and
 * showDetailed, for ad events. The nested Defaults class holds static helpers that take a bitmask
 * of omitted arguments, null out the matching optional parameters, and forward everything to the
 * instance method of the same name. The interface also inherits whatever Startable and
 * ActionScheduler declare.
 */
package io.tormera.sdk;

import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SdkCallbacks extends Startable, ActionScheduler {
    /**
     * Kotlin suspend signature: the returned Object is either the loaded list or a suspension
     * marker, in which case the list arrives later through the continuation.
     */
    @Nullable
    Object loadItems(@NotNull Continuation<? super List<AdvertisingEvent>> continuation);

    /**
     * Static forwarders that let a caller pass a bitmask instead of values for the trailing
     * optional arguments.
     */
    final class Defaults {
        // Connectivity state and orientation are cleared only when their mask bits are set
        public static void show(SdkCallbacks sdkCallbacks, @NotNull AdEventType adEventType, @NotNull Ad ad, @Nullable NetworkStatus connectivityState, @Nullable ClickSource activityOrientation, int i, Object obj) {
            // Bit 4 clears connectivityState and bit 8 clears activityOrientation; other bits are
            // ignored, so mask 12 clears both and mask 0 forwards the arguments unchanged.
            if ((i & 4) != 0) {
                connectivityState = null;
            }
            if ((i & 8) != 0) {
                activityOrientation = null;
            }
            sdkCallbacks.show(adEventType, ad, connectivityState, activityOrientation);
        }

        // The extra data map is cleared only when its mask bit is set
        public static void showDetailed(SdkCallbacks sdkCallbacks, @NotNull AdEventType adEventType, @NotNull AdType adType, @NotNull Advertising assetState, @NotNull String assetId, @NotNull AdFlowSource adFlowSource, @Nullable SegmentControlState segmentControlState, @Nullable NetworkStatus connectivityState, @Nullable ClickSource activityOrientation, @Nullable Map map, int i, Object obj) {
            // Bit 64 clears connectivityState, bit 128 clears activityOrientation and bit 256
            // clears map; all other bits are ignored. Example: mask 192 clears both before forwarding.
            if ((i & 64) != 0) {
                connectivityState = null;
            }
            if ((i & 128) != 0) {
                activityOrientation = null;
            }
            if ((i & 256) != 0) {
                map = null;
            }
            sdkCallbacks.showDetailed(adEventType, adType, assetState, assetId, adFlowSource, segmentControlState, connectivityState, activityOrientation, map);
        }
    }

    /**
     * Same suspend convention as loadItems; completion carries Unit, so the caller learns only
     * that the deletion finished or failed.
     */
    @Nullable
    Object deleteKeys(@NotNull List<String> list, @NotNull Continuation<? super Unit> continuation);

    void show(@NotNull AdEventType adEventType, @NotNull Ad ad, @Nullable NetworkStatus connectivityState, @Nullable ClickSource activityOrientation);

    void showDetailed(@NotNull AdEventType adEventType, @NotNull AdType adType, @NotNull Advertising assetState, @NotNull String assetId, @NotNull AdFlowSource adFlowSource, @Nullable SegmentControlState segmentControlState, @Nullable NetworkStatus connectivityState, @Nullable ClickSource activityOrientation, @Nullable Map<String, ? extends Object> map);
}
