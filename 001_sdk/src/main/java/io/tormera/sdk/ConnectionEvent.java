/*
 * Two outcomes of a connection attempt: connected or failed.
 */
package io.tormera.sdk;

public enum ConnectionEvent {
    ON_CONNECTED,
    ON_CONNECTION_FAILED
}
