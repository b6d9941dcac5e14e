/*
 * Sorts Advertising items by their config's CPI from highest to lowest, because compareValues gets
 * the second argument first; a null CPI sorts last.
 */
package io.tormera.sdk;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class TimestampComparator<T> implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object t, Object t2) {
        return ComparisonsKt.compareValues(((Advertising) t2).getConfig().getCpi(), ((Advertising) t).getConfig().getCpi());
    }
}
