package io.tormera.sdk

internal class UserAttributesStore(
    private val storage: AttributesStorage
) : AttributesProvider, Consumer2<UserAttributesData> {

    private val lock = Any()
    /**
     * Read once at construction, so later storage changes are not seen here.
     */
    private val cachedAttributes = storage.getAppSettings()

    override fun get(): UserAttributesData {
        synchronized(lock) {
            // Copied, so callers cannot change the cached map.
            val attributes = cachedAttributes.attributes.toMutableMap()
            return UserAttributesData(attributes)
        }
    }
}
