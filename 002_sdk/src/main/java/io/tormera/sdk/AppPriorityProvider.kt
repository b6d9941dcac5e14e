/*
 * Resolves an event's priority from the name lists in the cached meta config. The metadata
 * overload only delegates by name.
 */
package io.tormera.sdk

internal class AppPriorityProvider(
    private val metaCache: ConfigProvider,
) : ResourceResolver {
    override fun resolve(name: String): EventPriority? {
        val priorities = metaCache.meta?.eventsPriority ?: return null
        return when {
            // Lists are checked as high, medium, low, then ignore, so a name in several lists
            // takes the first match. Unlisted names yield null.
            priorities.high?.contains(name) == true -> EventPriority.HIGHEST
            priorities.medium?.contains(name) == true -> EventPriority.MEDIUM
            priorities.low?.contains(name) == true -> EventPriority.LOWEST
            priorities.ignore?.contains(name) == true -> EventPriority.IGNORE
            else -> null
        }
    }

    override fun resolve(event: AnalyticEventMeta): EventPriority? =
        resolve(event.name)
}
