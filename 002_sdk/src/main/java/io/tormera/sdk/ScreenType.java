/*
 * Two screens: the ad completion screen and the playback screen.
 */
package io.tormera.sdk;

public enum ScreenType {
    AD_COMPLETION_SCREEN,
    PLAYBACK_SCREEN;
}
