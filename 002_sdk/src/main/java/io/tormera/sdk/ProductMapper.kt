/*
 * Maps the manifest's ad entries to Advertising objects. An entry is dropped when it has no URI,
 * lacks both the target-app and purchase metadata, has no usable resolution, or names an unknown
 * product type. The result is then truncated by the global cache maxAds. A second helper turns a
 * LoadedInAppPurchase into ProductInfo, with the description resolved against a Context.
 */
package io.tormera.sdk

import android.content.Context

internal fun ManifestDTO.toInAppPurchases(): List<Advertising> {
    val cacheConfigDto = config.cache.global
    // A null ads list yields an empty result.
    val inAppPurchases = ads?.mapNotNull { ad ->
        val adsTypeConfig = config
            .ads
            .global

        // skip ads without a source or without both target app and purchase meta
        if (ad.uri == null || (ad.targetAppMeta == null && ad.inAppPurchaseMeta == null)) return@mapNotNull null

        // Ads without their own config get a zero cpi and the global ads config.
        val adContentConfig = ad.config ?: AdConfigDTO(
            cpi = 0.0,
            config = adsTypeConfig
        )

        val source = ad.uri?.let { uri ->
            val low = uri.low ?: uri.med ?: uri.high ?: return@let null

            AdvertisingSource(
                high = uri.high ?: low,
                med = uri.med ?: low,
                low = uri.low ?: low
            )
        } ?: return@mapNotNull null

        Advertising(
            id = ad.id,
            type = ad.type?.let { category ->
                Advertising.AdType.values().find { adType ->
                    adType.category == category
                }
            },
            contentType = ad.contentType ?: "",
            duration = ad.duration ?: 0,
            source = source,
            tracker = AdvertisingTracker(
                impression = ad.tracker?.impression ?: ArrayList(),
                rewardClick = ad.tracker?.rewardClick ?: ArrayList(),
                rewardImpression = ad.tracker?.rewardImpression ?: ArrayList(),
                skip = ad.tracker?.skip ?: ArrayList(),
                adReward = ad.tracker?.adReward ?: ArrayList(),
                videoStart = ad.tracker?.videoStart ?: ArrayList(),
                video1stQuartile = ad.tracker?.video1stQuartile ?: ArrayList(),
                videoMidpoint = ad.tracker?.videoMidpoint ?: ArrayList(),
                video3rdQuartile = ad.tracker?.video3rdQuartile ?: ArrayList(),
                videoEnd = ad.tracker?.videoEnd ?: ArrayList()
            ),
            config = AdvertisingConfig(
                cpi = adContentConfig.cpi,
                skip = adContentConfig.config?.let { conf ->
                    if (conf.skipEnabled == true) {
                        AdvertisingConfig.Skip(
                            countdown = conf.skipCountdown ?: 0,
                            delay = conf.skipDelay ?: 0
                        )
                    } else {
                        null
                    }
                },
                prompt = AdvertisingConfig.Prompt(
                    adContentConfig.config?.promptPlayback ?: false,
                    adContentConfig.config?.promptDismiss ?: false
                ),
                audioMuted = adContentConfig.config?.audioMuted ?: false
            ),
            auction = AdvertisingAuction(
                bidCpi = ad.auction?.bidCpi ?: 0.0,
                bidCpm = ad.auction?.bidCpm ?: 0,
                platform = ad.auction?.platform ?: "",
            ),
            targetApp = ad.targetAppMeta?.let {
                TargetApp(
                    storeId = it.storeId,
                    storeName = it.storeName ?: "",
                    iconUrl = it.iconUrl,
                )
            },
            inAppPurchase = ad.inAppPurchaseMeta?.let {
                PurchaseProduct.BasicProduct(
                    productId = it.productId,
                    type = ProductType2.values().firstOrNull { type ->
                        type.lowerName == it.productType
                    } ?: return@mapNotNull null,
                    label = it.iconUrl
                )
            },
            campaignId = ad.campaignId,
            isOutdated = false,
            shouldSurface = ad.shouldSurface ?: false,
            asset = Advertising.Asset.Empty,
            htmlOverlayUrl = ad.htmlOverlayUrl
        )
    } ?: emptyList()
    // Without maxAds there is no cap. For example, five ads with maxAds 3 keep the first three.
    val limit = cacheConfigDto?.maxAds ?: inAppPurchases.size
    return inAppPurchases.subList(
        0,
        minOf(limit, inAppPurchases.size)
    )
}

internal fun LoadedInAppPurchase.toProductInfo(context: Context) = ProductInfo(
  id = id,
  name = name,
  description = descriptionProvider(context),
  offers = phases,
  type = productType
)
