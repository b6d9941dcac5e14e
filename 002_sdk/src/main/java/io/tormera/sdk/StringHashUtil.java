/*
 * Returns multiplier times (seed plus value's hashCode); a null value throws.
 */
package io.tormera.sdk;

public final class StringHashUtil {
   public static int combineStringHash(String value, int seed, int multiplier) {
      return multiplier * (seed + value.hashCode());
   }
}
