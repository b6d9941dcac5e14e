package io.tormera.sdk;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provider of the current Capabilities.
 */
public interface SegmentEventsListener extends Provider<Capabilities> {
   /**
    * Suspends until the Capabilities for the given flow source are obtained.
    */
   @Nullable
   Object fetchSession(@NotNull AdFlowSource adEvent, @NotNull Continuation<? super Capabilities> continuation);

   /**
    * Suspending call keyed by flow source that completes with Unit rather than a value.
    */
   @Nullable
   Object saveSession(@NotNull AdFlowSource adEvent, @NotNull Continuation<? super Unit> continuation);
}
