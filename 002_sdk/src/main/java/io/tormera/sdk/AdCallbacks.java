/*
 * Callback contract with three no-argument hooks: shown, loaded and failed.
 */
package io.tormera.sdk;

public interface AdCallbacks {
    void onShown();

    void onLoaded();

    void onFailed();
}
