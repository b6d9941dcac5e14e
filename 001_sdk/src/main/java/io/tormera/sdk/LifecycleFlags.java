package io.tormera.sdk;

public final class LifecycleFlags {
    /**
     * hasUserConsent starts true and doNotSell starts false. The two flags are read and written
     * independently.
     */
    public volatile boolean hasUserConsent = true;
    public volatile boolean doNotSell;

}
