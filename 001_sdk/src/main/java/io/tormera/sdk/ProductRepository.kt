/*
 * Enriches ad entries with billing product details and maps each product's outcome to a loaded
 * state or an error state. transform collects the distinct product ids. loadProductDetails records
 * each id's type in the cache and asks the item transformer for details. Every ad whose id has a
 * matching detail is then copied with a new result, while the rest pass through unchanged. All of
 * this work runs on the injected dispatcher.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class ProductRepository(
    private val inAppPurchaseProductLoader: ItemTransformer,
    private val cache: ProductCache,
    private val logger: Logger,
    val dispatcher: CoroutineDispatcher
) : ItemTransformer2 {

    /**
     * Caches the id-to-type pairs before the lookup, then turns each ad result into an AdReference
     * with its converted product type and hands the whole list to the loader.
     */
    private suspend fun loadProductDetails(
        ats: List<AdResult>
    ): List<AdReference> {
        // associate keeps the last pair for a repeated id, but transform passes ids that are
        // already deduplicated.
        cache.saveProductTypes(
            relatedProductDetails = ats.associate { ad ->
                Pair(
                    first = ad.id,
                    second = ad.type
                )
            }
        )

        return inAppPurchaseProductLoader.transform(
            payloads = ats.map { ad: AdResult ->
                AdReference(
                    productId = ad.id,
                    productType = ad.type.toProductType()
                )
            }
        )
    }

    /**
     * Switches to the dispatcher for the whole lookup and mapping.
     */
    override suspend fun transform(ads: List<AdData>): List<AdData> = withContext(dispatcher) {
        // Deduplicating by id means each product is requested once: for ads with ids p1, p1 and
        // p2, the loader receives p1 and p2, and both p1 ads later get the same detail.
        val loading = ads.distinctBy { ad: AdData -> ad.result.id }.map<AdData, AdResult> { ad: AdData -> ad.result }
        // With no ads there is nothing to look up, so the input list is returned without touching
        // the cache or the loader.
        if (loading.isEmpty()) {
            ads
        } else {
            val details: List<AdReference> = loadProductDetails(
                ats = loading
            )

            // The order and count of ads are preserved, and find takes the first detail whose
            // productId equals the ad's id.
            ads.map { ad ->
                val relatedProductDetail = details.find { detail ->
                    detail.productId == ad.result.id
                }
                // An ad that the loader returned no detail for keeps its original result.
                if (relatedProductDetail == null) {
                    ad
                } else {
                    // The type comes from the ad, not from the detail.
                    val productType = ad.result.type
                    ad.copy(
                        result = when (relatedProductDetail) {
                            is AdViewModel2 -> {
                                // A successful detail yields LoadedState with its offer tokens and
                                // pricing phases, while the name, description, fields, tracking
                                // data and detailed reason are kept from the ad.
                                AdResult.LoadedState(
                                    id = relatedProductDetail.productId,
                                    type = productType,
                                    name = ad.result.name,
                                    description = ad.result.description,
                                    offerTokenToRequestAction = relatedProductDetail.offerTokenToRequestAction,
                                    offerTokenToPayment = relatedProductDetail.offerTokenToPayment,
                                    pricingPhases = relatedProductDetail.pricingPhases,
                                    fields = ad.result.fields,
                                    impression = ad.result.impression,
                                    click = ad.result.click,
                                    detailedReason = ad.result.detailedReason
                                )
                            }
                            is OneTimeProductDetails -> {
                                val productId = relatedProductDetail.productId
                                val name = ad.result.name
                                val description = ad.result.description
                                // The response code chooses the error state: -37 is checked first,
                                // then the codes that isBillingConnectionError accepts, and every
                                // other code becomes an internal billing error.
                                val responseCode = relatedProductDetail.responseCode
                                val debugMessage = relatedProductDetail.debugMessage

                                when {
                                    // -37 marks a product whose details are missing from the billing response
                                    responseCode == -37 -> {
                                        AdResult.MissingProductDetailsErrorState(
                                            id = productId,
                                            type = productType,
                                            name = name,
                                            description = description,
                                            responseCode = responseCode,
                                            debugMessage = debugMessage,
                                            fields = ad.result.fields,
                                            impression = ad.result.impression,
                                            click = ad.result.click,
                                            detailedReason = ad.result.detailedReason
                                        )
                                    }
                                    // Connection failures get a state distinct from other failing
                                    // codes.
                                    isBillingConnectionError(responseCode) -> {
                                        AdResult.BillingConnectionErrorState(
                                            id = productId,
                                            type = productType,
                                            name = name,
                                            description = description,
                                            responseCode = responseCode,
                                            debugMessage = debugMessage,
                                            fields = ad.result.fields,
                                            impression = ad.result.impression,
                                            click = ad.result.click,
                                            detailedReason = ad.result.detailedReason
                                        )
                                    }
                                    else -> {
                                        AdResult.BillingInternalErrorState(
                                            id = productId,
                                            type = productType,
                                            name = name,
                                            description = description,
                                            responseCode = responseCode,
                                            debugMessage = debugMessage,
                                            fields = ad.result.fields,
                                            impression = ad.result.impression,
                                            click = ad.result.click,
                                            detailedReason = ad.result.detailedReason
                                        )
                                    }
                                }
                            }
                            else -> {
                                // Any AdReference that is neither AdViewModel2 nor
                                // OneTimeProductDetails throws IllegalStateException, which aborts
                                // the whole transform call.
                                error(
                                    message = "No other InAppPurchaseDetails instance possible"
                                )
                            }
                        }
                    )
                }
            }
        }
    }
}
