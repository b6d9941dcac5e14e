/*
 * Groups state into four holders created once per StateHolder; userTargeting and project are extra
 * names for the same LazyFlags object as client.
 */
package io.tormera.sdk;

import org.jetbrains.annotations.NotNull;

/**
 * State container with separate substates.
 */
public final class StateHolder {
    @NotNull
    public final LazyFlags client;
    @NotNull
    public final LifecycleFlags consent;
    @NotNull
    public final IdentityState purchaseIdentity;
    @NotNull
    public final SessionState environment;
    /**
     * The client group under the names other readers use.
     */
    @NotNull
    public final LazyFlags userTargeting;
    @NotNull
    public final LazyFlags project;

    public StateHolder() {
        this.client = new LazyFlags();
        this.consent = new LifecycleFlags();
        this.purchaseIdentity = new IdentityState();
        this.environment = new SessionState();
        // These are aliases, not copies, so a write through client, userTargeting or project is
        // seen through the other two.
        this.userTargeting = this.client;
        this.project = this.client;
    }
}
