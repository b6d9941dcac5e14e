package io.tormera.sdk

import androidx.room.ColumnInfo
import androidx.room.TypeConverters

/**
 * Every column is nullable and all but the first four default to null, so a row can hold just
 * identity and load state. Offers are stored through the StabilityHolder converter.
 */
internal data class StorableInAppPurchase(
    @ColumnInfo(name = "productId")
    val productId: String?,

    @ColumnInfo(name = "type")
    val type: ProductType?,

    @ColumnInfo(name = "iconUrl")
    val iconUrl: String?,

    @ColumnInfo(name = "state")
    val state: ProductLoadState?,

    @ColumnInfo(name = "name")
    val name: String? = null,

    @ColumnInfo(name = "description")
    val description: String? = null,

    @ColumnInfo(name = "offers")
    @TypeConverters(StabilityHolder::class)
    val offers: List<InAppOfferDetails>? = null,

    @ColumnInfo(name = "errorCode")
    val errorCode: Int? = null,

    @ColumnInfo(name = "errorMessage")
    val errorMessage: String? = null,

    @ColumnInfo(name = "webShopUrl")
    val webShopUrl: String? = null,

    @ColumnInfo(name = "gameProductId")
    val gameProductId: String? = null,

    @ColumnInfo(name = "externalId")
    val externalId: String? = null,

    @ColumnInfo(name = "productName")
    val productName: String? = null,

    @ColumnInfo(name = "productDescription")
    val productDescription: String? = null,
)
