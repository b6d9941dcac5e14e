/*
 * Two button states: idle and online-pressed.
 */
package io.tormera.sdk;

public enum ButtonState {
    IDLE,
    ONLINE_PRESSED
}
