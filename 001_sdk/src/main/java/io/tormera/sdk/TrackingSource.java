/*
 * Two origins of tracking: network or app.
 */
package io.tormera.sdk;

public enum TrackingSource {
    NETWORK,
    APP
}
