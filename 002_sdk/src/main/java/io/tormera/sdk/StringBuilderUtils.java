/*
 * Starts a StringBuilder preloaded with a prefix; StorableAdSkip.toString uses it.
 */
package io.tormera.sdk;

public final class StringBuilderUtils {

    public static StringBuilder startBuilder(String prefix) {
        return new StringBuilder().append(prefix);
    }
}
