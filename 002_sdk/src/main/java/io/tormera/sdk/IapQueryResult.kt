package io.tormera.sdk

import com.android.billingclient.api.BillingResult

/**
 * Result of an in-app purchase query.
 *
 * @property billingResult billing result of the query
 * @property items items
 */
internal class IapQueryResult<T>(
    val billingResult: BillingResult,
    val items: List<T>
) {

    /**
     * Equal when billing results and item lists are equal, whatever the type argument.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IapQueryResult<*>) return false

        if (billingResult != other.billingResult) return false
        if (items != other.items) return false

        return true
    }

    override fun hashCode(): Int {
        var result = billingResult.hashCode()
        // Combines as 31 * first + second; hashes 3 and 5 give 98.
        result = 31 * result + items.hashCode()
        return result
    }

    override fun toString(): String {
        return "IapQueryResult(billingResult=$billingResult, items=$items)"
    }
}
