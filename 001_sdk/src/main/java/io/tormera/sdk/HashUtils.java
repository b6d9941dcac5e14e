/*
 * Computes (hash + offset) * multiplier with int overflow; hash 5, offset 1 and multiplier 31 give
 * 186.
 */
package io.tormera.sdk;

public final class HashUtils {
    public static int combineHash(String str, int offset, int multiplier) {
        return (str.hashCode() + offset) * multiplier;
    }
}
