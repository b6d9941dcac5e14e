/*
 * Defines reason codes covering show timing, asset loading, billing and product data, each with a
 * lowercase text form.
 */
package io.tormera.sdk

import androidx.annotation.Keep

@Keep
enum class SegmentControlReason {

    AWAITING_SHOW_OPPORTUNITY,
    ASSET_LOADING,
    ASSET_LOAD_FAILED,
    NEW_ADS_NOT_YET_FINISHED_LOADING,
    BILLING_CONNECTION_ERROR,
    BILLING_INTERNAL_ERROR,
    PRODUCT_DATA_FOR_TYPE_MISSING,
    IAP_INVALID;

    /**
     * Only lowercases the name and keeps underscores, so ASSET_LOAD_FAILED becomes
     * asset_load_failed.
     */
    fun beautified(): String {
        return name.lowercase()
    }

}
