/*
 * Mutates target by appending text plus delimiter, returning all accumulated contents.
 */
package io.tormera.sdk;

public final class AppendCharUtil {
    public static String appendDelimited(StringBuilder target, String text, char delimiter) {
        return target.append(text).append(delimiter).toString();
    }
}
