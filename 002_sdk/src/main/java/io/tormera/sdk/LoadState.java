/*
 * Two states, playback and end screen, declared in that order.
 */
package io.tormera.sdk;

public enum LoadState {
   PLAYBACK,
   ENDSCREEN;
}
