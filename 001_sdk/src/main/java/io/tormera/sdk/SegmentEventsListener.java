package io.tormera.sdk;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Extends the raw Provider, so get() returns Object.
 */
public interface SegmentEventsListener extends Provider {
   @Nullable
   Object fetchSession(@NotNull AdEvent adEvent, @NotNull Continuation<? super CapabilitiesSnapshot> continuation);

   @Nullable
   Object saveSession(@NotNull AdEvent adEvent, @NotNull Continuation<? super Unit> continuation);
}
