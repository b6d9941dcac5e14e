/*
 * Wraps a loaded store product as overlay ad content, turning its offers into button labels, price
 * strings and an OverlayProduct record. Every pricing value comes from the first offer's list of
 * pricing phases. effectivePhase picks which phase counts as the headline price, and displayPrice
 * and toProductData both read it. formatPeriod turns ISO periods into words for displayPrice and
 * buildPricingDescription, and priceLabelProvider falls back to the product description for
 * single-phase offers.
 */
package io.tormera.sdk

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap

abstract class AdComponent(data: AdData) : OverlayBase {

    /**
     * The cast throws ClassCastException when the data holds any other result state, so a
     * component can only be built from a loaded product.
     */
    val product: AdResult.LoadedState = data.product as AdResult.LoadedState

    override val productId = product.productId
    val productName = product.productName
    open val iconUrl = product.iconUrl

    /**
     * Multi-phase offers get the full pricing description; otherwise the description is used, but
     * it becomes null when blank or identical to the title.
     */
    val priceLabelProvider: (Context) -> String? = {
        if (product.offers.first().pricingPhases.size > 1) buildPricingDescription(it) else product.description?.takeIf { !it.isBlank() && it != product.title }
    }

    val pricingModel = product.type.pricingModel
    val phases = product.offers

    /**
     * Auto-renewables use the last phase, which is the ongoing price after any intro phases: [free
     * P1W, $4.99 P1M] gives $4.99 P1M. Other types use the first phase.
     */
    val effectivePhase get() = phases.first().pricingPhases.run { if (product.type == ProductType.AUTO_RENEWABLE) last() else first() }

    /**
     * For example, a $4.99 phase with P1M shows "$4.99/month", because singular forces "1 month"
     * and dropping the count keeps "month".
     */
    override val displayPrice get() = with(effectivePhase) { if (product.type == ProductType.AUTO_RENEWABLE && billingPeriod != null) "$price/${formatPeriod(billingPeriod, false, true)}" else price }

    val shortTextRes = if (product.type == ProductType.AUTO_RENEWABLE) R.string.subscribe else R.string.buy
    val longTextRes = if (product.type == ProductType.AUTO_RENEWABLE) R.string.subscribe_for else R.string.buy_for

    /**
     * This uses the first phase price even for subscriptions, so with an intro offer it can differ
     * from displayPrice.
     */
    val longText: (Context) -> String = { context ->
        val firstPhase = phases.first().pricingPhases.first()
        context.getString(longTextRes, firstPhase.price)
    }

    override val shortText: (Context) -> String = { context -> context.getString(shortTextRes) }

    override val pricingDescription: (Context) -> String = { context -> buildPricingDescription(context) }

    override fun toProductData(): OverlayProduct {
        val phase = effectivePhase

        val productType = when (product.type) {
            ProductType.CONSUMABLE -> OverlayProduct.ProductType.CONSUMABLE
            ProductType.NON_CONSUMABLE -> OverlayProduct.ProductType.NON_CONSUMABLE
            ProductType.AUTO_RENEWABLE -> OverlayProduct.ProductType.RENEWABLE
            ProductType.NON_RENEWABLE -> OverlayProduct.ProductType.NON_RENEWABLE
        }

        val price = phase.price
        // Micros are millionths of the currency unit: 4_990_000 becomes 4.99.
        val priceValue = phase.priceMicros.toDouble() / 1_000_000
        val currency = phase.currencyCode

        val phases = phases.first().pricingPhases.map { pricePhase ->
            val count = when {
                pricePhase.recurrenceMode == SubscriptionPeriod.FINITE_RECURRING -> pricePhase.billingCycleCount
                pricePhase.recurrenceMode == SubscriptionPeriod.NON_RECURRING && pricePhase.billingPeriod != null -> 1
                else -> null
            }

            OverlayProduct.Phase(
                price = pricePhase.price,
                priceValue = pricePhase.priceMicros.toDouble() / 1_000_000,
                subscriptionPeriod = pricePhase.billingPeriod,
                recurrencesCount = count
            )
        }

        return OverlayProduct(productId = productId, productType = productType, productName = productName, productDescription = product.description, localizedName = product.localizedName, localizedDescription = product.localizedDescription, price = price, priceValue = priceValue, currency = currency, phases = phases)
    }

    /**
     * Without an icon URL this returns null and never queries the repository.
     */
    override fun loadImage(imageLoader: AdUnitRepository): ImageBitmap? = iconUrl?.let { imageLoader.getCachedAdUnit(it).b.getOrNull() }

    // Turns an ISO 8601 period such as "P1M" into "1 month", or into "month" when the count is left out
    fun formatPeriod(period: String, withCount: Boolean, singular: Boolean): String {
        val regex = Regex("P(\\d+)([YMWD])")
        // Only a single number and unit matches, so combined or time periods such as "P1Y2M" or
        // "PT1H" come back unchanged.
        val match = regex.matchEntire(period) ?: return period

        val (countStr, unit) = match.destructured
        // Digits too large for an Int also return the raw period.
        val count = countStr.toIntOrNull() ?: return period

        // The singular flag forces a count of one, so P3M gives "1 month"; without it P3M gives "3
        // months".
        val result = when (unit) {
            "D" -> if (count == 1 || singular) "1 day" else "$count days"
            "W" -> if (count == 1 || singular) "1 week" else "$count weeks"
            "M" -> if (count == 1 || singular) "1 month" else "$count months"
            "Y" -> if (count == 1 || singular) "1 year" else "$count years"
            else -> period
        }

        // Dropping the count keeps the word after the space, so "3 months" becomes "months".
        return if (withCount) result else result.split(" ")[1]
    }

    fun buildPricingDescription(context: Context): String {
        val phases = phases.first().pricingPhases
        val firstPhase = phases.first()

        // A single free phase shows only its price string, a paid one shows "price/period", and a
        // phase without a period shows the bare price.
        return if (phases.size == 1) {
            if (firstPhase.billingPeriod != null) {
                val period = formatPeriod(firstPhase.billingPeriod!!, false, true)
                val price = if (firstPhase.priceMicros == 0L) firstPhase.price else "${firstPhase.price}/$period"
                price
            } else {
                phases.first().price
            }
        } else {
            // Multi-phase offers need billing periods on their first two phases, because the !!
            // calls throw otherwise. Phases after the third are ignored.
            val secondPhase = phases[1]

            val firstPeriod = formatPeriod(firstPhase.billingPeriod!!, false, true)
            val secondPeriod = formatPeriod(secondPhase.billingPeriod!!, false, true)

            val firstPrice = if (firstPhase.priceMicros == 0L) firstPhase.price else "${firstPhase.price}/$firstPeriod"
            val secondPrice = if (secondPhase.priceMicros == 0L) secondPhase.price else "${secondPhase.price}/$secondPeriod"

            val firstPhaseDuration = formatPeriod(firstPhase.billingPeriod!!, true, false)

            if (phases.size == 2) {
                // For [free P1W, $4.99 P1M] this fills in the free phase's price text, "1 week"
                // and "$4.99/month".
                context.getString(R.string.two_offers_pricing_description, firstPrice, firstPhaseDuration, secondPrice)
            } else {
                val secondPhaseDuration = formatPeriod(secondPhase.billingPeriod!!, true, false)

                context.getString(R.string.three_offers_pricing_description, firstPrice, firstPhaseDuration,
                    secondPrice, secondPhaseDuration)
            }
        }
    }
}
