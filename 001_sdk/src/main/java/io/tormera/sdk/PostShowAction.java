/*
 * Two actions: skip to completion or pause the ad.
 */
package io.tormera.sdk;

public enum PostShowAction {
    SKIP_TO_COMPLETION,
    PAUSE_AD
}
