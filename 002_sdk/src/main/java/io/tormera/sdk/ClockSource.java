/*
 * get returns the config most recently passed to accept, or null until the first accept. The
 * atomic reference makes a write on one thread visible to readers on others, and the last write
 * wins.
 */
package io.tormera.sdk;

import androidx.compose.runtime.internal.StabilityInferred;

import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the current {@link TrackerConfig} in an {@link AtomicReference}.
 */
@StabilityInferred(parameters = 0)
public final class ClockSource implements ResultProvider, ValueConsumer<TrackerConfig> {
    @NotNull
    public AtomicReference<TrackerConfig> state;

    public ClockSource() {
        state = new AtomicReference<TrackerConfig>();
    }

    @Override
    public TrackerConfig get() {
        return state.get();
    }

    @Override
    public void accept(TrackerConfig config) {
        state.set(config);
    }
}
