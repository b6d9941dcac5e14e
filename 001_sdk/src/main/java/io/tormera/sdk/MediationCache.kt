/*
 * Keeps the latest successful mediation load for each ad type and identifier pair, fed by
 * analytics events through accept. The entries are exposed through get, sorted by
 * OfferPriorityComparator. A failed load drops its entry. Writes run under the mutex and rebuild a
 * volatile snapshot list after each change, so get reads without locking.
 */
package io.tormera.sdk

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private const val EVENT_NAME_LOAD_SUCCEEDED = "mediation_load_succeeded"
private const val EVENT_NAME_LOAD_FAILED = "mediation_load_failed"
private const val PARAM_AD_TYPE = "ad_type"
private const val PARAM_IDENTIFIER = "identifier"
private const val PARAM_REVENUE = "revenue"
private const val PARAM_CURRENCY_CODE = "currency_code"

internal class MediationCache(
    private val currentTimeMillis: () -> Long = ElapsedRealtimeClock,
) : MediationEventHandler {
    private val mutex = Mutex()
    private val cache = LinkedHashMap<Pair<String, String>, AnalyticParam>()
    @Volatile
    private var sortedOffers: List<AnalyticParam> = emptyList()

    override suspend fun accept(event: SessionDepthAnalyticEvent) {
        if (event.name != EVENT_NAME_LOAD_SUCCEEDED && event.name != EVENT_NAME_LOAD_FAILED) return
        val adType = event.payload[PARAM_AD_TYPE] as? String
        val identifier = event.payload[PARAM_IDENTIFIER] as? String
        // Events missing either key field are ignored, so they neither add nor remove entries.
        if (adType.isNullOrEmpty() || identifier.isNullOrEmpty()) return
        val key = adType to identifier

        if (event.name == EVENT_NAME_LOAD_FAILED) {
            mutex.withLock {
                cache.remove(key)
                sortedOffers = cache.values.sortedWith(OfferPriorityComparator())
            }
            return
        }

        val revenue = when (val raw = event.payload[PARAM_REVENUE]) {
            is Number -> raw.toDouble()
            is String -> raw.toDoubleOrNull()
            else -> null
        }?.takeIf { it.isFinite() && it >= 0.0 } ?: return
        val offer = AnalyticParam(
            adType = adType,
            identifier = identifier,
            revenue = revenue,
            currencyCode = event.payload[PARAM_CURRENCY_CODE] as? String,
            cachedAtElapsedMs = currentTimeMillis(),
        )
        mutex.withLock {
            // Removing first moves the key to the end of insertion order, so under the stable sort
            // a fresh offer comes after older ones of equal rank.
            cache.remove(key)
            cache[key] = offer
            sortedOffers = cache.values.sortedWith(OfferPriorityComparator())
        }
    }

    override fun get(): List<AnalyticParam> = sortedOffers
}
