/*
 * Describes a stored in-app product as Room columns, with an offer list stored through
 * OfferDetailsListConverter and optional error fields.
 */
package io.tormera.sdk

import androidx.room.ColumnInfo
import androidx.room.TypeConverters

/**
 * Every field is nullable, and the last five default to null, so a row can be built from the first
 * four alone.
 */
data class StorableInAppPurchase(
    @ColumnInfo(name = "productId")
    val productId: String?,
    @ColumnInfo(name = "type")
    val type: ProductType?,
    @ColumnInfo(name = "iconUrl")
    val iconUrl: String?,
    @ColumnInfo(name = "state")
    val state: ProductStatus?,
    @ColumnInfo(name = "name")
    val name: String? = null,
    @ColumnInfo(name = "description")
    val description: String? = null,
    @ColumnInfo(name = "offers")
    @TypeConverters(OfferDetailsListConverter::class)
    val offers: List<InAppPurchaseOfferDetails>? = null,
    @ColumnInfo(name = "errorCode")
    val errorCode: Int? = null,
    @ColumnInfo(name = "errorMessage")
    val errorMessage: String? = null
)
