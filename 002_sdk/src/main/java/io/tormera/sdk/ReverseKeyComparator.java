/*
 * Raw comparator that casts both arguments to Advertising, so sorting any other element type
 * throws ClassCastException.
 */
package io.tormera.sdk;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/**
 * Orders advertisings by their config's sort key, highest first.
 */
public final class ReverseKeyComparator<T> implements Comparator {
   @Override
   public final int compare(Object first, Object second) {
      Comparable secondKey = ((Advertising)second).getConfig().getCpi();
      Comparable firstKey = ((Advertising)first).getConfig().getCpi();
      // Arguments are swapped, so larger keys come first; compareValues ranks null below any key,
      // so null keys sort last.
      return ComparisonsKt.compareValues(secondKey, firstKey);
   }
}
