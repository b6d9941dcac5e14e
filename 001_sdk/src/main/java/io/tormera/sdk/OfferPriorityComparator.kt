/*
 * Orders offers by their sortValue results, ascending.
 */
package io.tormera.sdk

class OfferPriorityComparator : Comparator<AnalyticParam> {
    override fun compare(o1: AnalyticParam, o2: AnalyticParam) = compareValues(o1.sortValue(), o2.sortValue())
}
