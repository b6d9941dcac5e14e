/*
 * Plain enum with two connection outcomes: ON_CONNECTED and ON_CONNECTION_FAILED.
 */
package io.tormera.sdk;

public enum ConnectionEvent {
    ON_CONNECTED,
    ON_CONNECTION_FAILED
}
