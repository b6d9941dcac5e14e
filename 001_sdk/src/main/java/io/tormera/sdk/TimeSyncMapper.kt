/*
 * Turns a fetched manifest into ad models, dropping any ad that lacks a uri, purchase metadata, a
 * known product type or a usable url, and caps the list at the cache limit. Missing pricing, skip
 * and prompt settings fall back to the manifest's ad config, zero or false.
 */
@file:JvmName("TimeSyncMapper")

package io.tormera.sdk

import kotlin.math.min

fun ManifestDTO.toModels(): List<AdData> {
    val cacheConfig = config.cacheConfig.value
    val mapped = ads
        ?.mapNotNull { dto -> config.adConfig.value.let { dto.toAdData(it) } }
        .orEmpty()

    // A null limit keeps every ad, and a limit above the size is clamped: limit 5 with 3 ads keeps
    // 3.
    return mapped.subList(0, min(cacheConfig.limit ?: mapped.size, mapped.size))
}

private fun AdDto.toAdData(adConfig: AdConfigDTO.Config): AdData? {
    val uri = uri ?: return null
    // An ad whose product type matches no ProductType code is dropped. Blank image and icon urls
    // become null.
    val meta = inAppPurchaseMeta?.let { product ->
        AdResult.NotLoadedState(
            id = product.id,
            productType = ProductType.values().firstOrNull { it.code == product.productType } ?: return null,
            title = product.name,
            priceText = product.price,
            priceCurrency = product.currency,
            description = product.description,
            imageUrl = product.imageUrl?.takeIf { it.isNotBlank() },
            iconUrl = product.iconUrl?.takeIf { it.isNotBlank() },
        )
    } ?: return null
    // The first present url fills each missing orientation, so an ad with only alternateUrl gets
    // it for all three.
    val primary = uri.url ?: uri.alternateUrl ?: uri.fallbackUrl ?: return null
    val creative = Creative(
        portraitUrl = uri.url ?: primary,
        landscapeUrl = uri.alternateUrl ?: primary,
        squareUrl = uri.fallbackUrl ?: primary,
    )
    // An ad without its own config gets a zero cpi and the manifest-wide ad config.
    val p1 = config ?: AdConfigDTO(0.0, adConfig)
    // resourceType becomes 0 when the type is absent or matches no name.
    return AdData(
        id = id,
        resourceType = type?.let { InstallSourceUtils.values(2).firstOrNull { t -> AdTypeNames.resourceTypeName(t) == it } }
            ?: 0,
        contentType = contentType.orEmpty(),
        duration = duration ?: 0,
        creative = creative,
        metrics = Metrics(
            price = p1.cpi,
            messaging = p1.config?.takeIf { it.skipEnabled == true }?.let {
                // Skip timing is set only when skipEnabled is true; otherwise messaging stays
                // null.
                Metrics.Price(
                    it.skipCountdown ?: 0,
                    it.skipDelay ?: 0,
                )
            },
            rating = Metrics.Rating(
                p1.config?.promptPlayback ?: false,
                p1.config?.promptDismiss ?: false,
            ),
            audioMuted = p1.config?.audioMuted ?: false,
        ),
        auction = AdvertisingAuction(auction?.bidCpi ?: 0.0, auction?.bidCpm ?: 0, auction?.platform.orEmpty()),
        meta = meta,
        campaignId = campaignId,
        isShown = false,
        shouldSurface = shouldSurface ?: false,
        consentState = AdData.ConsentState.ConsentNone,
        htmlOverlayUri = htmlOverlayUri,
        requestedConsentState = htmlOverlayUri?.let { AdData.ConsentState.ConsentNone },
    )
}
