/*
 * Presents an advertised in-app product as an ad provider and derives everything from the first
 * offer of the product carried by the Advertising. Title, subtitle and description are lambdas
 * taking a Context, so their strings are resolved only when called. They turn that offer's pricing
 * phases into text through buildPricingText and formatPeriod. toProductData repacks the same
 * phases into an OverlayProduct. Whether the type is auto-renewable decides the button wording and
 * which phase sets the displayed price.
 */
package io.tormera.sdk

import android.content.Context

sealed class LoadedInAppPurchase(
    advertising: Advertising
) : AdProvider {
    /**
     * The cast throws if the advertising's purchase is not a ProductWithOffers, so construction
     * needs a product that already carries offers.
     */
    private val productWithOffers = advertising.inAppPurchase as PurchaseProduct.ProductWithOffers

    override val id: String = productWithOffers.productId
    override val name: String = productWithOffers.name

    // icon url
    override val iconUrl: String? = productWithOffers.label

    internal val productType = productWithOffers.type.toBillingType()
    /**
     * The readers below use only the first offer and its first or last pricing phase, so an empty
     * offer or phase list makes them throw NoSuchElementException.
     */
    internal val phases = productWithOffers.offers

    // Pricing text when the first offer has several phases, otherwise the subtitle if it adds anything
    internal val descriptionProvider: (Context) -> String? = {
        if (productWithOffers.offers.first().pricingPhases.size > 1) {
            buildPricingText(it)
        } else {
            productWithOffers.subtitle?.takeIf { subtitle ->
                subtitle.isNotBlank() && subtitle != productWithOffers.name
            }
        }
    }

    private val shortTextRes = if (productWithOffers.type == ProductType2.AUTO_RENEWABLE) {
        R.string.subscribe
    } else {
        R.string.buy
    }

    private val longTextRes = if (productWithOffers.type == ProductType2.AUTO_RENEWABLE) {
        R.string.subscribe_for
    } else {
        R.string.buy_for
    }

    private val shortTextProvider: (Context) -> String = { context ->
        context.getString(shortTextRes)
    }

    /**
     * This always reads the first phase, while displayPrice reads the last phase for
     * auto-renewable products, so the two can show different prices.
     */
    internal val longTextProvider: (Context) -> String = {
        val phase = phases.first().pricingPhases.first()
        it.getString(longTextRes, phase.price)
    }

    /**
     * For auto-renewable products the last phase counts as the price, e.g. phases [free trial,
     * 4.99 per month] give the 4.99 phase; other types use the first phase.
     */
    private val effectivePhase get() = phases.first().pricingPhases.run { if (productWithOffers.type == ProductType2.AUTO_RENEWABLE) last() else first() }

    /**
     * An auto-renewable product with "P1M" gives "4.99/month"; because oneForAll is true, "P3M"
     * also gives "month". Without a period the bare price is used.
     */
    internal val displayPrice get() = with(effectivePhase) { if (productWithOffers.type == ProductType2.AUTO_RENEWABLE && billingPeriod != null) "$price/${formatPeriod(billingPeriod, false, true)}" else price }

    internal fun toProductData(): OverlayProduct {
        val phase = effectivePhase

        val productType = when (productWithOffers.type) {
            ProductType2.CONSUMABLE -> OverlayProduct.ProductType.CONSUMABLE
            ProductType2.NON_CONSUMABLE -> OverlayProduct.ProductType.NON_CONSUMABLE
            ProductType2.AUTO_RENEWABLE -> OverlayProduct.ProductType.RENEWABLE
            ProductType2.NON_RENEWING -> OverlayProduct.ProductType.NON_RENEWABLE
        }

        // The count is billingCycleCount for finite recurring phases, 1 for a non-recurring phase
        // with a period, and null otherwise, including infinite recurring phases.
        val phases = phases.first().pricingPhases.map { pricePhase ->
            val count = when {
                pricePhase.recurrenceMode == SubscriptionType.FINITE_RECURRING -> pricePhase.billingCycleCount
                pricePhase.recurrenceMode == SubscriptionType.NON_RECURRING && pricePhase.billingPeriod != null -> 1
                else -> null
            }
            // Micros become major units here, e.g. 4990000 becomes 4.99.
            OverlayProduct.Phase(pricePhase.price, pricePhase.priceMicros.toDouble() / 1_000_000, pricePhase.billingPeriod, count)
        }

        // Play's name and description are already the localized ones.
        return OverlayProduct(id = id, type = productType, name = name, description = productWithOffers.subtitle,
            productName = name, productDescription = productWithOffers.subtitle, price = phase.price,
            priceAmount = phase.priceMicros.toDouble() / 1_000_000, currency = phase.currencyCode, phases = phases)
    }

    override val titleResolver: (Context) -> String = shortTextProvider

    override val subtitleResolver: (Context) -> String = {
        buildPricingText(it)
    }

    /**
     * One phase gives the bare price, with "/unit" appended unless it is free. With two or more
     * phases, the first two must have billing periods, or the !! throws. With three or more, the
     * template also gets the second period, but no phase after the second is read.
     */
    private fun buildPricingText(
        context: Context
    ): String {
        val pricingPhases = phases.first().pricingPhases

        val firstPhase = pricingPhases.first()

        if (pricingPhases.size == 1) {
            return if (firstPhase.billingPeriod != null) {
                val formattedPeriod = formatPeriod(firstPhase.billingPeriod, false, true)
                // A zero-price phase shows only its price string, so free phases get no "/unit"
                // suffix.
                if (firstPhase.priceMicros == 0L) {
                    firstPhase.price
                } else {
                    "${firstPhase.price}/$formattedPeriod"
                }
            } else {
                firstPhase.price
            }
        }

        val secondPhase = pricingPhases[1]

        val firstPeriod = firstPhase.billingPeriod!!
        val formattedFirstPeriod = formatPeriod(firstPeriod, false, true)

        val secondPeriod = secondPhase.billingPeriod!!
        val formattedSecondPeriod = formatPeriod(secondPeriod, false, true)

        val firstPriceStr = if (firstPhase.priceMicros == 0L) {
            firstPhase.price
        } else {
            "${firstPhase.price}/$formattedFirstPeriod"
        }
        val secondPriceStr = if (secondPhase.priceMicros == 0L) {
            secondPhase.price
        } else {
            "${secondPhase.price}/$formattedSecondPeriod"
        }

        // This keeps the real count, e.g. "P7D" gives "7 days" for the template's duration slot.
        val firstPeriodFormatted = formatPeriod(firstPeriod, true, false)

        return if (pricingPhases.size == 2) {
            context.getString(R.string.two_offers_pricing_description, firstPriceStr, firstPeriodFormatted, secondPriceStr)
        } else {
            val secondPeriodFormatted = formatPeriod(secondPeriod, true, false)

            context.getString(R.string.three_offers_pricing_description, firstPriceStr, firstPeriodFormatted, secondPriceStr, secondPeriodFormatted)
        }
    }

    /**
     * Parses one number and one unit, e.g. "P2W". Anything else, such as "P1Y2M", comes back
     * unchanged. oneForAll forces the count to 1, and withCount false keeps only the unit word,
     * e.g. "weeks".
     */
    private fun formatPeriod(period: String, withCount: Boolean, oneForAll: Boolean): String {
        val regex = "P(\\d+)([YMWD])".toRegex()
        val matchResult = regex.matchEntire(period) ?: return period

        val count = matchResult.groupValues[1].toIntOrNull() ?: return period
        val unit = matchResult.groupValues[2]

        val textPeriod = when (unit) {
            "D" -> if (count == 1 || oneForAll) "1 day" else "$count days"
            "W" -> if (count == 1 || oneForAll) "1 week" else "$count weeks"
            "M" -> if (count == 1 || oneForAll) "1 month" else "$count months"
            "Y" -> if (count == 1 || oneForAll) "1 year" else "$count years"
            else -> period
        }

        return if (withCount) {
            textPeriod
        } else {
            textPeriod.split(" ")[1]
        }
    }
}
