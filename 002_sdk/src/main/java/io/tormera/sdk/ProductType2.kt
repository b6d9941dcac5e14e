/*
 * Groups four product kinds into two billing types: both consumable kinds map to CONSUMABLE, and
 * both renewal kinds map to AUTO_RENEWABLE.
 */
package io.tormera.sdk

enum class ProductType2 {
    CONSUMABLE,
    NON_CONSUMABLE,
    AUTO_RENEWABLE,
    NON_RENEWING;

    val lowerName: String = name.lowercase()

    fun toBillingType(): ProductType = when (this) {
        CONSUMABLE, NON_CONSUMABLE -> ProductType.CONSUMABLE
        AUTO_RENEWABLE, NON_RENEWING -> ProductType.AUTO_RENEWABLE
    }

    companion object
}
