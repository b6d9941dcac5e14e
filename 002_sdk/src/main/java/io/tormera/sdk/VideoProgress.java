/*
 * Four playback stages in order; their ordinals run from 0 to 3.
 */
package io.tormera.sdk;

public enum VideoProgress {

    START,
    FIRST_QUARTILE,
    MIDPOINT,
    THIRD_QUARTILE
}
