/*
 * Returns multiplier times (seed plus dataHash). For example (3, 2, 31) gives 155, and int
 * overflow wraps.
 */
package io.tormera.sdk;

public final class HashUtil {
    public static int combineHash(int dataHash, int seed, int multiplier) {
        return multiplier * (seed + Integer.hashCode(dataHash));
    }
}
