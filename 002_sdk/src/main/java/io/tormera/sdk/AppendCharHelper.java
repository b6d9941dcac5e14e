/*
 * Appends text and then the delimiter to target, mutating it, and returns the builder's entire
 * contents.
 */
package io.tormera.sdk;

public final class AppendCharHelper {
    public static String appendWithDelimiter(StringBuilder target, String text, char delimiter) {
        return target.append(text).append(delimiter).toString();
    }
}
