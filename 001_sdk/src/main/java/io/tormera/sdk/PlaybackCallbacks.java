/*
 * Notifications for playback completion, pause and resume, none of which take arguments.
 */
package io.tormera.sdk;

public interface PlaybackCallbacks {
    void onCompleted();

    void onPaused();

    void onResumed();
}
