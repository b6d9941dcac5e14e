/*
 * Pairs a product type with its purchase offers and gives the pair value equality and a matching
 * hash over both fields.
 */
package io.tormera.sdk

internal class TypeSpecificInfo(val type: ProductType, val offers: List<InAppPurchaseOfferDetails>) {
    // @formatter:off
    override fun toString(): String =
      StringBuilder()
        .append("TypeSpecificInfo(type=").append(type)
        .append(", offers=").append(offers)
        .append(')')
        .toString()

    /**
     * Equals 31 * type.hashCode() + offers.hashCode(); list hashing and equality depend on order,
     * so the same offers in another order differ.
     */
    override fun hashCode(): Int =
      0.let { result ->
        result + this.type.hashCode()
      }.let { result ->
        31 * result + this.offers.hashCode()
      }

    override fun equals(other: Any?): Boolean =
      when {
        this === other -> true
        other !is TypeSpecificInfo -> false
        this.type != other.type -> false
        this.offers != other.offers -> false
        else -> true
      }
    // @formatter:on

}
