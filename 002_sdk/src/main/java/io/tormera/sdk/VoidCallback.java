/*
 * Callback with a single invoke method that takes no arguments and returns nothing.
 */
package io.tormera.sdk;

public interface VoidCallback {
    void invoke();
}
