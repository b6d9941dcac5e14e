/*
 * Declares one no-argument, no-result action that callers run through invoke.
 */
package io.tormera.sdk;

public interface Callback {
    void invoke();
}
