/*
 * Two volatile flags shared between threads; enabled starts true and pressed starts false.
 */
package io.tormera.sdk;

public final class FlagHolder {

    public volatile boolean enabled = true;

    public volatile boolean pressed;
}
