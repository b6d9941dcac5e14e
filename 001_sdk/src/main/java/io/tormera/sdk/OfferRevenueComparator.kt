/*
 * Orders offers by ascending sortValue, the same key OfferPriorityComparator uses.
 */
package io.tormera.sdk

class OfferRevenueComparator : Comparator<AnalyticParam> {
    override fun compare(a: AnalyticParam, b: AnalyticParam) = compareValues(a.sortValue(), b.sortValue())
}
