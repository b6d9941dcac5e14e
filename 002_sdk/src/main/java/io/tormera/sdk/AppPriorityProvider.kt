package io.tormera.sdk

internal class AppPriorityProvider(
    private val metaCache: ImpressionListener,
) : ResourceResolver {
    override fun resolve(name: String): Priority? {
        val priorities = metaCache.meta?.eventsPriority ?: return null
        // Checked in order, so a name in several lists gets the first match, from HIGHEST down to
        // IGNORE.
        return when {
            priorities.highPriorityIds?.contains(name) == true -> Priority.HIGHEST
            priorities.mediumPriorityIds?.contains(name) == true -> Priority.MEDIUM
            priorities.lowPriorityIds?.contains(name) == true -> Priority.LOWEST
            priorities.ignoredIds?.contains(name) == true -> Priority.IGNORE
            else -> null
        }
    }

    override fun resolve(event: AnalyticEventMeta): Priority? =
        resolve(event.name)
}
