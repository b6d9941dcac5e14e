package io.tormera.sdk;

import org.jetbrains.annotations.NotNull;

/**
 * State container with separate substates.
 */
public final class StateHolder {
    @NotNull
    public final LazyFlags flags;
    @NotNull
    public final LifecycleFlags values;
    @NotNull
    public final IdentityState counters;
    @NotNull
    public final SessionState timers;

    /**
     * Each substate is created once here, and the fields are final, so none is ever replaced.
     */
    public StateHolder() {
        this.flags = new LazyFlags();
        this.values = new LifecycleFlags();
        this.counters = new IdentityState();
        this.timers = new SessionState();
    }
}
