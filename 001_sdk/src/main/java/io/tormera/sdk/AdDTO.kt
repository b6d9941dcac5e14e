/*
 * Holds one ad parsed by Gson from JSON, with each property bound to the snake_case key named in
 * its @SerializedName.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

/**
 * Only id is declared non-null, and every property is a var, so parsed ads can be changed in place
 * after reading.
 */
data class AdDTO(
    @SerializedName("id") var id: String,
    @SerializedName("type") var type: String?,
    @SerializedName("ad_type") var adType: String?,
    @SerializedName("content_type") var contentType: String?,
    @SerializedName("duration") var duration: Int?,
    @SerializedName("uri") var uri: AdUri?,
    @SerializedName("config") var config: AdConfigDTO?,
    @SerializedName("auction") var auction: AuctionDTO?,
    @SerializedName("in_app_purchase_meta") var inAppPurchase: InAppPurchaseMeta?,
    @SerializedName("campaign_id") var campaignId: String?,
    @SerializedName("should_surface") var shouldSurface: Boolean?,
    @SerializedName("html_overlay_uri") var htmlOverlayUrl: String?,
)
