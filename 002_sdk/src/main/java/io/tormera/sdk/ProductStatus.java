/*
 * Product outcomes: loaded, not loaded, or invalid, with three billing-specific causes.
 */
package io.tormera.sdk;

public enum ProductStatus {
    LOADED,
    NOT_LOADED,
    INVALID,
    INVALID_BILLING_CONNECTION_ERROR,
    INVALID_BILLING_INTERNAL_ERROR,
    INVALID_MISSING_PRODUCT_DETAILS_ERROR;
}
