package io.tormera.sdk;

/**
 * get() comes from ValueProvider and may return null.
 */
public interface ResultProvider extends ValueProvider<TrackerConfig> {
    // inherits get() from ValueProvider
}
