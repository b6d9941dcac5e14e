package io.tormera.sdk;

/**
 * Provider of AppSettings. As with every Provider, get() may return null.
 */
public interface AttributesProvider extends Provider<AppSettings> {
}
