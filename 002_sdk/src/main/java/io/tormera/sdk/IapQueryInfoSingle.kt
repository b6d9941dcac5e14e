/*
 * Pairs a billing result with one queried item, which may be null.
 */
package io.tormera.sdk

import com.android.billingclient.api.BillingResult

internal data class IapQueryInfoSingle<T>(
    val billingResult: BillingResult,
    val item: T?
)
