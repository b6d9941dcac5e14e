/*
 * Creates a StringBuilder that already holds the given string; the toString methods of EventTime,
 * TimeSync, TrackerConfig and WebviewViewport start from it.
 */
package io.tormera.sdk;

public final class StringBuilders {
    public static StringBuilder newStringBuilder(String str) {
        return new StringBuilder().append(str);
    }
}
