package io.tormera.sdk;

/**
 * Provider of UserContext. As with every Provider, get() may return null.
 */
public interface AttributesProvider extends Provider<UserContext> {
}
