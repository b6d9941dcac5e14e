package io.tormera.sdk;

public final class LifecycleFlags {
    /**
     * initialized starts true and paused starts false. The two flags are read and written
     * independently.
     */
    public volatile boolean initialized = true;
    public volatile boolean paused;

}
