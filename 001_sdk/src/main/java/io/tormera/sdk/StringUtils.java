/*
 * Appends str, then c, and returns the builder's full text. Example: a builder holding "x" with
 * "ab" and ',' gives "xab,".
 */
package io.tormera.sdk;

public final class StringUtils {
    public static String appendWithSeparator(StringBuilder builder, String str, char c) {
        builder.append((Object) str);
        builder.append(c);
        return builder.toString();
    }
}
