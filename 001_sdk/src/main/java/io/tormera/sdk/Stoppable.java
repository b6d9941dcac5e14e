/*
 * Single-method contract for stopping something through stop().
 */
package io.tormera.sdk;

public interface Stoppable {
    void stop();
}
