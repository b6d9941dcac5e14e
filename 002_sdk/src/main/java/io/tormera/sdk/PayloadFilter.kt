/*
 * Returns a copy of the payload without the entries that any filter matches, and rebuilds the
 * filters from the current config on every call.
 */
package io.tormera.sdk

internal class PayloadFilter(val configProvider: ConfigProvider) {

    fun <V : String?> filterPayload(payload: Map<String, V>): Map<String, V> {
        val filters = createFilters()
        val result = mutableMapOf<String, V>()
        payload.forEach {
            val skip = filters.isNotEmpty() && filters.any { filter -> filter.matches(it.key, it.value) }
            if (!skip) {
                result[it.key] = it.value
            }
        }

        return result
    }

    fun createFilters(): List<StringMatcher> {
        val filters = mutableListOf<StringMatcher>()

        // This parses as (flag ?: true) == false, so only an explicit false adds the filter;
        // missing meta leaves it out.
        if (configProvider.meta?.eventDetailedReasonEnabled ?: true == false) {
            filters.add(DetailedReasonFilter())
        }

        return filters
    }
}
