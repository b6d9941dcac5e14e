/*
 * Serves the user context read once at construction, copying its attribute map into a new context
 * on each call.
 */
package io.tormera.sdk

internal class UserAttributesStore(
    internal val storage: UserContextHolder
) : AttributesProvider {

    internal val lock = Any()
    internal val data = storage.getUserContext()

    override fun get(): UserContext {
        synchronized(lock) {
            val attributes = data.userAttributes.toMutableMap()
            return UserContext(attributes)
        }
    }
}
