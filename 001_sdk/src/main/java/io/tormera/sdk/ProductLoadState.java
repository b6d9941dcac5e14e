/*
 * Load outcome for a product: loaded, not loaded, or invalid, with three variants naming billing
 * causes.
 */
package io.tormera.sdk;

public enum ProductLoadState {
    LOADED,
    NOT_LOADED,
    INVALID,
    INVALID_BILLING_CONNECTION_ERROR,
    INVALID_BILLING_INTERNAL_ERROR,
    INVALID_MISSING_PRODUCT_DETAILS_ERROR,
}
