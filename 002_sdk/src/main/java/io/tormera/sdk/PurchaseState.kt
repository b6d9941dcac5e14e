package io.tormera.sdk

/**
 * Outcome of a purchase update; its lower-case name is the purchase event's name.
 */
enum class PurchaseState {
    PURCHASE_SUCCEEDED,
    PURCHASE_PENDING
}
