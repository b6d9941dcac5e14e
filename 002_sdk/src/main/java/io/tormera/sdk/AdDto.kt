/*
 * Holds one ad entry as parsed by Gson from JSON, with each field bound to its JSON key, and gives
 * it value semantics through hand-written toString, equals and hashCode. The three methods read
 * the same thirteen fields in the same order, so a field added to one must be added to the other
 * two to keep equal objects hashing alike. html_overlay_uri is in none of them, so two ads that
 * differ only there compare equal.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

internal class AdDto {
    /**
     * lateinit: if the JSON has no id, reading it throws, and toString, equals and hashCode all
     * read it first.
     */
    @SerializedName("id")
    lateinit var id: String

    @SerializedName("type")
    var type: String? = null

    /**
     * Private, so only the methods below read it; Gson fills it by reflection like the other
     * fields.
     */
    @SerializedName("ad_type")
    private var adType: String? = null

    @SerializedName("content_type")
    var contentType: String? = null

    @SerializedName("duration")
    var duration: Int? = null

    @SerializedName("uri")
    var uri: UrlsDTO? = null

    @SerializedName("tracker")
    var tracker: TrackerDTO? = null

    @SerializedName("config")
    var config: AdConfigDTO? = null

    @SerializedName("auction")
    var auction: AuctionDTO? = null

    @SerializedName("target_app_meta")
    var targetAppMeta: TargetAppDTO? = null

    @SerializedName("in_app_purchase_meta")
    var inAppPurchaseMeta: InAppPurchaseDTO? = null

    @SerializedName("campaign_id")
    var campaignId: String? = null

    @SerializedName("should_surface")
    var shouldSurface: Boolean? = null

    @SerializedName("html_overlay_uri")
    var htmlOverlayUrl: String? = null

    // @formatter:off
    override fun toString(): String =
      StringBuilder()
        .append("AdDTO(id=").append(id)
        .append(", type=").append(type)
        .append(", adType=").append(adType)
        .append(", contentType=").append(contentType)
        .append(", duration=").append(duration)
        .append(", uri=").append(uri)
        .append(", tracker=").append(tracker)
        .append(", config=").append(config)
        .append(", auction=").append(auction)
        .append(", targetApp=").append(targetAppMeta)
        .append(", inAppPurchase=").append(inAppPurchaseMeta)
        .append(", campaignId=").append(campaignId)
        .append(", shouldSurface=").append(shouldSurface)
        .append(')')
        .toString()

    /**
     * Folds the fields left to right as result = 31 * result + fieldHash, starting at 0; with id
     * hashing to 5 and a null type, the first two steps give 5 and then 155.
     */
    override fun hashCode(): Int =
      0.let { result ->
        31 * result + id.hashCode()
      }.let { result ->
        31 * result + when (type) {
          // A null field adds 0, the same as a field whose own hash is 0.
          null -> 0
          else -> type.hashCode()
        }
      }.let { result ->
        31 * result + when (adType) {
          null -> 0
          else -> adType.hashCode()
        }
      }.let { result ->
        31 * result + when (contentType) {
          null -> 0
          else -> contentType.hashCode()
        }
      }.let { result ->
        31 * result + when (duration) {
          null -> 0
          else -> duration.hashCode()
        }
      }.let { result ->
        31 * result + when (uri) {
          null -> 0
          else -> uri.hashCode()
        }
      }.let { result ->
        31 * result + when (tracker) {
          null -> 0
          else -> tracker.hashCode()
        }
      }.let { result ->
        31 * result + when (config) {
          null -> 0
          else -> config.hashCode()
        }
      }.let { result ->
        31 * result + when (auction) {
          null -> 0
          else -> auction.hashCode()
        }
      }.let { result ->
        31 * result + when (targetAppMeta) {
          null -> 0
          else -> targetAppMeta.hashCode()
        }
      }.let { result ->
        31 * result + when (inAppPurchaseMeta) {
          null -> 0
          else -> inAppPurchaseMeta.hashCode()
        }
      }.let { result ->
        31 * result + when (campaignId) {
          null -> 0
          else -> campaignId.hashCode()
        }
      }.let { result ->
        31 * result + when (shouldSurface) {
          null -> 0
          else -> shouldSurface.hashCode()
        }
      }

    /**
     * Checks identity first, then type, then each field in hashCode's order, stopping at the first
     * difference; the class is final, so the is-check keeps equality symmetric without a class
     * comparison.
     */
    override fun equals(other: Any?): Boolean {
      return when {
        this === other -> true
        other !is AdDto -> false
        id != other.id -> false
        type != other.type -> false
        adType != other.adType -> false
        contentType != other.contentType -> false
        duration != other.duration -> false
        uri != other.uri -> false
        tracker != other.tracker -> false
        config != other.config -> false
        auction != other.auction -> false
        targetAppMeta != other.targetAppMeta -> false
        inAppPurchaseMeta != other.inAppPurchaseMeta -> false
        campaignId != other.campaignId -> false
        shouldSurface != other.shouldSurface -> false
        else -> true
      }
    }
    // @formatter:on
}
