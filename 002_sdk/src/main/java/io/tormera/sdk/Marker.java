package io.tormera.sdk;

/**
 * This is an empty interface that does not have any members or methods.
 */
public interface Marker {
}
