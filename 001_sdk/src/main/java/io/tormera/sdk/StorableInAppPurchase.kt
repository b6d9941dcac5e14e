/*
 * Maps a purchasable item's fields to Room column names, each named after its property, so that
 * its details, state, pricing offers and error info can be stored and read back.
 */
package io.tormera.sdk

import androidx.room.ColumnInfo
import androidx.room.TypeConverters

internal data class StorableInAppPurchase(
    @ColumnInfo(name = "productId")
    @JvmField val productId: String?,

    @ColumnInfo(name = "type")
    @JvmField val type: ProductType2?,

    @ColumnInfo(name = "iconUrl")
    @JvmField val iconUrl: String?,

    @ColumnInfo(name = "state")
    @JvmField val state: ProductStatus?,

    @ColumnInfo(name = "name")
    @JvmField val name: String? = null,

    @ColumnInfo(name = "description")
    @JvmField val description: String? = null,

    @ColumnInfo(name = "offers")
    @TypeConverters(StabilityHolder::class)
    @JvmField val offers: List<InAppPurchaseOfferDetails>? = null,

    @ColumnInfo(name = "errorCode")
    @JvmField val errorCode: Int? = null,

    @ColumnInfo(name = "errorMessage")
    @JvmField val errorMessage: String? = null,

    @ColumnInfo(name = "webShopUrl")
    @JvmField val webShopUrl: String? = null,

    @ColumnInfo(name = "gameProductId")
    @JvmField val gameProductId: String? = null,

    @ColumnInfo(name = "externalId")
    @JvmField val externalId: String? = null,

    @ColumnInfo(name = "productName")
    @JvmField val productName: String? = null,

    @ColumnInfo(name = "productDescription")
    @JvmField val productDescription: String? = null,
)
