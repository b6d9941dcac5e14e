/*
 * Three press states, IDLE, OFFLINE_PRESSED and ONLINE_PRESSED, with no attached data.
 */
package io.tormera.sdk;

public enum PressState {
    IDLE,
    OFFLINE_PRESSED,
    ONLINE_PRESSED
}
