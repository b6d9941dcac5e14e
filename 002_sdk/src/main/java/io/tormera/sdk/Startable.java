/*
 * Declares a single stop method that takes and returns nothing.
 */
package io.tormera.sdk;

public interface Startable {
    void stop();
}
