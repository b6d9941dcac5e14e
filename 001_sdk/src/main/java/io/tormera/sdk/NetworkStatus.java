/*
 * Two connectivity states, online or offline, passed along with analytics events.
 */
package io.tormera.sdk;

public enum NetworkStatus {
    ONLINE,
    OFFLINE
}
